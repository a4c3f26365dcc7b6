package pl.beltenex.commons.aws;

/**
 * Supplies the availability zone name of the current instance.
 */
public interface ZoneProvider {
    String getAvailabilityZone();
}

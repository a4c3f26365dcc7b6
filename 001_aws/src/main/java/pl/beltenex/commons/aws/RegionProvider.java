package pl.beltenex.commons.aws;

/**
 * Supplies an AWS region name, such as one derived from a zone.
 */
public interface RegionProvider {
    String getRegion();
}

package pl.beltenex.commons.aws;

/**
 * Single-method source of the current instance id, so a metadata-backed provider and a fixed one
 * can be swapped.
 */
public interface IdProvider {
    String getInstanceId();
}

package pl.beltenex.commons.aws;

/**
 * Checked exception with a message, raised when no usable IP address is obtained.
 */
public class IpResolutionException extends Exception {
    public IpResolutionException(String message) {
        super(message);
    }
}

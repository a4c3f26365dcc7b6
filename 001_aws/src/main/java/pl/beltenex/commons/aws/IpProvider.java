package pl.beltenex.commons.aws;

public interface IpProvider {
    /**
     * Source of the machine IP; a failure is reported through the checked IpResolutionException.
     */
    String getIp() throws IpResolutionException;
}

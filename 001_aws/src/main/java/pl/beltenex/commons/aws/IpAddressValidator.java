package pl.beltenex.commons.aws;

import com.google.common.net.InetAddresses;

public class IpAddressValidator {
    /**
     * IPv4 or IPv6 text, IPv4-mapped IPv6 forms included.
     */
    public boolean isValid(String ip) {
        return InetAddresses.isInetAddress(ip);
    }

    /**
     * Dotted IPv4 text only; Guava also parses IPv6 forms with an IPv4 tail, hence the colon check.
     */
    public boolean isValidIPV4(String ip) {
        return !ip.contains(":") && isValid(ip);
    }
}

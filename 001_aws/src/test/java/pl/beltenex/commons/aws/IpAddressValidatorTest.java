/*
 * Parameterized tests for IpAddressValidator: isValid must accept both IPv4 and IPv6 forms, while
 * isValidIPV4 must accept only dotted IPv4. Four provider methods feed JUnitParams through
 * @Parameters(method = ...), and each test checks both validator methods on the same input.
 */
package pl.beltenex.commons.aws;

import junitparams.JUnitParamsRunner;
import junitparams.Parameters;

import org.assertj.core.api.Assertions;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JUnitParamsRunner.class)
public class IpAddressValidatorTest {

    /**
     * A single static validator is shared by every test case.
     */
    private static final IpAddressValidator IP_ADDRESS_VALIDATOR = new IpAddressValidator();

    /**
     * Covers the edges of each octet's range, 0 and 255, plus ordinary values.
     */
    public Object[] validIPV4Addresses() {
        return new Object[] { "1.1.1.1", "128.200.233.11", "255.255.255.255", "0.0.0.0" };
    }

    /**
     * Rejected: a trailing dot, an octet of 256 above the 255 limit, plain text, an IPv6-like
     * string with a non-hex "g", extra dots, a negative number and a bare integer.
     */
    public Object[] invalidIPV4Addresses() {
        return new Object[] { "1.1.1.", "128.200.233.256", "something", "fe80:0000:0000:0000:0202:b3gf:fe1e:8329",
                "1.1.1.1..", "-1", "123" };
    }

    /**
     * Covers the full form, "::" compression, uppercase hex digits and an IPv4 address embedded
     * after "::ffff:".
     */
    public Object[] validIPV6Addresses() {
        return new Object[] { "fe80:0000:0000:0000:0202:b3ff:fe1e:8329", "fe80::202:b3ff:fe1e:8329",
                "FE80::0202:B3FF:FE1E:8329", "::ffff:123.45.67.89" };
    }

    /**
     * Rejected: a trailing dash, nine groups, two "::" runs, a non-hex "k", repeated "::" and
     * nothing but colons.
     */
    public Object[] invalidIPV6Addresses() {
        return new Object[] { "fe80:0000:0000:0000:0202:b3ff:fe1e:8329-", "fe80:0000:0000:0000:0202:b3ff:fe1e:8329:111",
                "fe80::202:b3ff:fe1e:8329::123", "FE80::0202:B3FF:FE1E:8329:k123", "FE80::0202::B3FF::FE1E::8329",
                "::::" };
    }

    @Test
    @Parameters(method = "validIPV4Addresses")
    public void shouldHandleValidIpv4(String ipv4) {
        // given & when
        boolean valid1 = IP_ADDRESS_VALIDATOR.isValid(ipv4);
        boolean valid2 = IP_ADDRESS_VALIDATOR.isValidIPV4(ipv4);

        // then
        Assertions.assertThat(valid1).isTrue();
        Assertions.assertThat(valid2).isTrue();
    }


    @Test
    @Parameters(method = "invalidIPV4Addresses")
    public void shouldHandleInvalidIpv4Address(String ipv4) {
        // given & when
        boolean valid1 = IP_ADDRESS_VALIDATOR.isValid(ipv4);
        boolean valid2 = IP_ADDRESS_VALIDATOR.isValidIPV4(ipv4);

        // then
        Assertions.assertThat(valid1).isFalse();
        Assertions.assertThat(valid2).isFalse();
    }

    @Test
    @Parameters(method = "validIPV6Addresses")
    public void shouldHandleValidIpv6(String ip) {
        // given & when
        boolean valid1 = IP_ADDRESS_VALIDATOR.isValid(ip);
        // Even the IPv4-mapped form must fail isValidIPV4, since that check accepts only plain
        // dotted IPv4.
        boolean valid2 = IP_ADDRESS_VALIDATOR.isValidIPV4(ip);

        // then
        Assertions.assertThat(valid1).isTrue();
        Assertions.assertThat(valid2).isFalse();
    }

    @Test
    @Parameters(method = "invalidIPV6Addresses")
    public void shouldHandleInvalidIpv6(String ip) {
        // given & when
        boolean valid1 = IP_ADDRESS_VALIDATOR.isValid(ip);
        boolean valid2 = IP_ADDRESS_VALIDATOR.isValidIPV4(ip);

        // then
        Assertions.assertThat(valid1).isFalse();
        Assertions.assertThat(valid2).isFalse();
    }

    /**
     * Repeats the mapped case on its own and checks only isValid, which must treat "::ffff:" plus
     * dotted IPv4 as a valid IPv6 address.
     */
    @Test
    public void shouldHandleValidIpv4OverIpv6() {
        // given
        final String ipv6Convention = "::ffff:123.45.67.89";

        // when
        boolean valid = IP_ADDRESS_VALIDATOR.isValid(ipv6Convention);

        // then
        Assertions.assertThat(valid).isTrue();
    }

}

/*
 * Verifies that EnvironmentAwareProviderFactory.create, overloaded for zone, region, IP and id
 * providers, passes calls through to the given provider when the flag is true and answers with
 * fixed placeholder values when it is false. Each provider type has one test per flag value.
 */
package pl.beltenex.commons.aws;

import org.junit.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.BDDMockito.given;
import static org.mockito.Mockito.mock;

public class EnvironmentAwareProviderFactoryTest {

    /**
     * The wrapped mock is never stubbed, so its own answer would be null; the test only requires
     * the zone to contain "unknown", not an exact value.
     */
    @Test
    public void shouldReturnUnknownZoneIfNotOnAmazonEnvironment() {
        //given
        ZoneProvider provider = EnvironmentAwareProviderFactory.create(mock(ZoneProvider.class), false);
        //when & then
        assertThat(provider.getAvailabilityZone()).contains("unknown");
    }

    @Test
    public void shouldReturnAmazonZoneWhenOnAmazonEnvironment() throws IpResolutionException {
        //given
        ZoneProvider amazonZoneProvider = mock(ZoneProvider.class);
        given(amazonZoneProvider.getAvailabilityZone()).willReturn("us-east-1");
        // With the flag true the stubbed "us-east-1" must come back unchanged from the returned
        // provider.
        ZoneProvider provider = EnvironmentAwareProviderFactory.create(amazonZoneProvider, true);
        //when & then
        assertThat(provider.getAvailabilityZone()).isEqualTo("us-east-1");
    }

    @Test
    public void shouldReturnUnknownRegionIfNotOnAmazonEnvironment() {
        //given
        RegionProvider provider = EnvironmentAwareProviderFactory.create(mock(RegionProvider.class), false);
        //when & then
        assertThat(provider.getRegion()).contains("unknown");
    }

    @Test
    public void shouldReturnAmazonRegionWhenOnAmazonEnvironment() throws IpResolutionException {
        //given
        RegionProvider amazonRegionProvider = mock(RegionProvider.class);
        given(amazonRegionProvider.getRegion()).willReturn("us-east-1");
        RegionProvider provider = EnvironmentAwareProviderFactory.create(amazonRegionProvider, true);
        //when & then
        assertThat(provider.getRegion()).isEqualTo("us-east-1");
    }

    @Test
    public void shouldReturnLocalhostIfNotOnAmazonEnvironment() throws IpResolutionException {
        //given
        IpProvider provider = EnvironmentAwareProviderFactory.create(mock(IpProvider.class), false);
        //when & then
        assertThat(provider.getIp()).isEqualTo("127.0.0.1");
    }

    @Test
    public void shouldReturnAmazonIpWhenOnAmazonEnvironment() throws IpResolutionException {
        //given
        IpProvider amazonIpProvider = mock(IpProvider.class);
        given(amazonIpProvider.getIp()).willReturn("3.14.15.92");
        // On Amazon the mock's stubbed address must pass through as is.
        IpProvider provider = EnvironmentAwareProviderFactory.create(amazonIpProvider, true);
        //when & then
        assertThat(provider.getIp()).isEqualTo("3.14.15.92");
    }

    @Test
    public void shouldReturnNoIdIfNotOnAmazonEnvironment() throws IpResolutionException {
        //given
        IdProvider provider = EnvironmentAwareProviderFactory.create(mock(IdProvider.class), false);
        //when & then
        assertThat(provider.getInstanceId()).isEqualTo("unknown_box");
    }

    @Test
    public void shouldReturnAmazonIdWhenOnAmazonEnvironment() throws IpResolutionException {
        //given
        IdProvider amazonIdProvider = mock(IdProvider.class);
        given(amazonIdProvider.getInstanceId()).willReturn("instance-id");
        IdProvider provider = EnvironmentAwareProviderFactory.create(amazonIdProvider, true);
        //when & then
        assertThat(provider.getInstanceId()).isEqualTo("instance-id");
    }
}

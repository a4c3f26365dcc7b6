/*
 * Verifies, over four parameter rows, that the region is derived from the availability zone the
 * mocked instance reports, using the provider only through its RegionProvider interface.
 */
package pl.beltenex.commons.aws;

import junitparams.JUnitParamsRunner;
import junitparams.Parameters;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.BDDMockito.given;
import static org.mockito.Mockito.mock;

@RunWith(JUnitParamsRunner.class)
public class EC2InstanceMetaDataProviderTest {

    private AwsEc2Instance instance = mock(AwsEc2Instance.class);
    private RegionProvider regionProvider = new EC2InstanceMetaDataProvider(instance);

    /**
     * Each row is "zone,expectedRegion"; the region is the zone without its trailing letter, e.g.
     * "ap-southeast-2d" gives "ap-southeast-2".
     */
    @Test
    @Parameters({"us-east-1a,us-east-1", "us-east-1d,us-east-1", "ap-southeast-1a,ap-southeast-1",
            "ap-southeast-2d,ap-southeast-2"})
    public void shouldDeriveRegionFromAvailabilityZone(String zone, String expectedRegion) {
        //given
        given(instance.getAvailabilityZone()).willReturn(zone);
        //when
        String region = regionProvider.getRegion();
        //then
        assertThat(region).isEqualTo(expectedRegion);
    }
}

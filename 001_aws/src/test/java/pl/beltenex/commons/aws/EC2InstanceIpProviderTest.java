/*
 * Checks that the IP provider hands back the address the mocked EC2 instance reports when it is
 * well formed, and throws IpResolutionException when it is not.
 */
package pl.beltenex.commons.aws;

import org.junit.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.BDDMockito.given;
import static org.mockito.Mockito.mock;

public class EC2InstanceIpProviderTest {
    private AwsEc2Instance awsEc2Instance = mock(AwsEc2Instance.class);
    private EC2InstanceIpProvider ipProvider = new EC2InstanceIpProvider(awsEc2Instance);

    @Test
    public void shouldReturnValidIpAddress() throws IpResolutionException {
        //given
        String validIp = "203.0.113.245";
        // The mock supplies a well-formed IPv4 string, so getIp is expected to return it
        // unchanged.
        given(awsEc2Instance.getInstanceIp()).willReturn(validIp);
        //when
        String ip = ipProvider.getIp();
        //then
        assertThat(ip).isEqualTo(validIp);
    }

    /**
     * "203.0.1s13.245" has a letter in its third part, so the test passes only if getIp rejects it
     * by throwing.
     */
    @Test(expected = IpResolutionException.class)
    public void shouldThrowIpResolutionExceptionWhenReturnedIpIsNotValid() throws IpResolutionException {
        //given
        given(awsEc2Instance.getInstanceIp()).willReturn("203.0.1s13.245");
        //when
        ipProvider.getIp();
    }

}

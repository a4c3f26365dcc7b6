/*
 * Checks two AddressOperations calls against mocked EC2 and AddressDiscovery: allocating an
 * address, and associating a public IP with a private IP on a network interface. Each test
 * captures the single request sent to the EC2 mock and asserts its fields. The allocation test
 * also checks the AwsAddress returned.
 */
package pl.beltenex.commons.aws.cqrs.operations.ec2;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.AllocateAddressRequest;
import com.amazonaws.services.ec2.model.AllocateAddressResult;
import com.amazonaws.services.ec2.model.AssociateAddressRequest;

import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

import pl.beltenex.commons.aws.cqrs.discovery.ec2.AddressDiscovery;
import pl.beltenex.commons.aws.cqrs.model.ec2.AwsAddress;

public class AddressOperationsTest
{
    private AddressOperations operations;

    private AmazonEC2 amazonEC2;

    private final static String US_EAST_1 = "us-east-1";

    private AddressDiscovery addressDiscovery;

    @Before
    public void setUp()
    {
        amazonEC2 = mock(AmazonEC2.class);
        addressDiscovery = mock(AddressDiscovery.class);

        // No EC2 reply carries a region, so the region asserted later must come from this
        // constructor argument.
        operations = new AddressOperations(US_EAST_1, amazonEC2, addressDiscovery);
    }

    @Test
    public void shouldAllocateAddress()
    {
        ArgumentCaptor<AllocateAddressRequest> captor = ArgumentCaptor.forClass(AllocateAddressRequest.class);

        // any() accepts whatever request is built, so the captor and the domain assertion check
        // its content, not the stub.
        when(amazonEC2.allocateAddress(any()))
                .thenReturn(new AllocateAddressResult().withPublicIp("ip-tratata"));

        AwsAddress awsAddress = operations.allocateNewAddress(AddressOperations.DomainType.VPC);

        verify(amazonEC2).allocateAddress(captor.capture());
        // The VPC enum constant is expected to become the lowercase domain string vpc in the
        // request.
        assertThat(captor.getValue().getDomain()).isEqualTo("vpc");
        assertThat(awsAddress.getPublicIp()).isEqualTo("ip-tratata");
        assertThat(awsAddress.getRegion()).isEqualTo(US_EAST_1);
    }

    @Test
    public void shouldAssociatePublicIpToPrivateIp()
    {
        String publicIp = "publicIp";
        String networkInterfaceId = "networkInterfaceId";
        String privateIp = "privateIp";
        boolean allowReassociation = true;
        String allocationID = "allocationID";

        // Only the allocation id is set on the discovered address. The operation must look it up
        // by public IP, and the association request is expected to carry that id.
        when(addressDiscovery.getAddressByPublicIp(publicIp))
                .thenReturn(new AwsAddress.Builder().withAllocationId(allocationID).build());

        operations.associatePublicIpToPrivateIp(publicIp, networkInterfaceId, privateIp, allowReassociation);

        ArgumentCaptor<AssociateAddressRequest> captor = ArgumentCaptor.forClass(AssociateAddressRequest.class);
        verify(amazonEC2).associateAddress(captor.capture());
        assertThat(captor.getValue().getAllocationId()).isEqualTo(allocationID);
        assertThat(captor.getValue().getNetworkInterfaceId()).isEqualTo(networkInterfaceId);
        assertThat(captor.getValue().getPrivateIpAddress()).isEqualTo(privateIp);
        assertThat(captor.getValue().getAllowReassociation()).isEqualTo(allowReassociation);
    }
}

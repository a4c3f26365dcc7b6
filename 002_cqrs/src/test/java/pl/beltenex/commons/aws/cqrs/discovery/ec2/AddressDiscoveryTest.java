/*
 * Checks that listing all addresses through AddressDiscovery makes exactly one describe-addresses
 * call with an empty, unfiltered request. The mocked EC2 client answers any request with an empty
 * result, and the call is matched by request equality against a freshly built empty request.
 */
package pl.beltenex.commons.aws.cqrs.discovery.ec2;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DescribeAddressesRequest;
import com.amazonaws.services.ec2.model.DescribeAddressesResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class AddressDiscoveryTest {

    @Mock
    private AmazonEC2 amazonEC2;

    @Test
    public void shouldReturnAllAddresses() {
        givenDescribeAnyAddresses();
        AddressDiscovery discovery = new AddressDiscovery("us-east-1", amazonEC2);

        discovery.getAllAddresses();

        verify(amazonEC2).describeAddresses(new DescribeAddressesRequest());
    }

    private void givenDescribeAnyAddresses() {
        // Stubs for any argument so that the verification below, not the stub, decides which
        // request counts.
        when(amazonEC2.describeAddresses(any()))
                .thenReturn(new DescribeAddressesResult());
    }

}

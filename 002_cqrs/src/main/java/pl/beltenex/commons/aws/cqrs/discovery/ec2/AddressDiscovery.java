/*
 * Lists Elastic IP addresses through one EC2 client and maps each to an AwsAddress stamped with
 * the region given at construction; both public methods share one private mapping step and differ
 * only in the request they send.
 */
package pl.beltenex.commons.aws.cqrs.discovery.ec2;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DescribeAddressesRequest;

import java.util.List;
import java.util.stream.Collectors;

import pl.beltenex.commons.aws.cqrs.model.ec2.AwsAddress;

public class AddressDiscovery {

    /**
     * Only copied onto each AwsAddress; it is not sent to EC2, and nothing checks it against the
     * client's region.
     */
    private final String region;
    private final AmazonEC2 amazonEC2;

    public AddressDiscovery(String region, AmazonEC2 amazonEC2) {
        this.region = region;
        this.amazonEC2 = amazonEC2;
    }

    public List<AwsAddress> getAllAddresses() {
        return describeAddresses(new DescribeAddressesRequest());
    }

    /**
     * EC2 answers an unknown public IP with an error, which passes through.
     */
    public AwsAddress getAddressByPublicIp(String publicIp) {
        // If the response holds no address, get(0) throws IndexOutOfBoundsException.
        return describeAddresses(new DescribeAddressesRequest().withPublicIps(publicIp)).get(0);
    }

    private List<AwsAddress> describeAddresses(DescribeAddressesRequest request) {
        return amazonEC2.describeAddresses(request).getAddresses().stream()
                .map(address -> new AwsAddress.Builder()
                        .withRegion(region)
                        .withPublicIp(address.getPublicIp())
                        .withAllocationId(address.getAllocationId())
                        .build())
                .collect(Collectors.toList());
    }
}

/*
 * Allocates Elastic IP addresses and associates them with private addresses on network interfaces,
 * all through the one EC2 client given at construction. Allocation wraps the returned public IP
 * and allocation id in an AwsAddress stamped with this object's region. Association first resolves
 * the allocation id for the public IP through the address discovery, so an address must be
 * discoverable before it can be associated.
 */
package pl.beltenex.commons.aws.cqrs.operations.ec2;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.AllocateAddressRequest;
import com.amazonaws.services.ec2.model.AllocateAddressResult;
import com.amazonaws.services.ec2.model.AssociateAddressRequest;

import java.util.Locale;

import pl.beltenex.commons.aws.cqrs.discovery.ec2.AddressDiscovery;
import pl.beltenex.commons.aws.cqrs.model.ec2.AwsAddress;

public class AddressOperations
{
    /**
     * Sent to EC2 as the lower-case name.
     */
    public enum DomainType
    {
        VPC, STANDARD
    }

    private final String region;
    private final AmazonEC2 amazonEC2;
    private final AddressDiscovery addressDiscovery;

    public AddressOperations(String region, AmazonEC2 amazonEC2, AddressDiscovery addressDiscovery)
    {
        this.region = region;
        this.amazonEC2 = amazonEC2;
        this.addressDiscovery = addressDiscovery;
    }

    public AwsAddress allocateNewAddress(DomainType domainType)
    {
        // The enum name is lower-cased with Locale.ROOT so that, for example, VPC becomes "vpc"
        // the same way under any default locale.
        AllocateAddressResult result = amazonEC2.allocateAddress(new AllocateAddressRequest()
                .withDomain(domainType.name().toLowerCase(Locale.ROOT)));
        return new AwsAddress.Builder()
                .withRegion(region)
                .withPublicIp(result.getPublicIp())
                .withAllocationId(result.getAllocationId())
                .build();
    }

    public void associatePublicIpToPrivateIp(String publicIp, String networkInterfaceId, String privateIp,
                                             boolean allowReassociation)
    {
        // The discovery lookup runs while the request is being built, before any association call
        // is sent; allowReassociation is passed through unchanged.
        amazonEC2.associateAddress(new AssociateAddressRequest()
                .withAllocationId(addressDiscovery.getAddressByPublicIp(publicIp).getAllocationId())
                .withNetworkInterfaceId(networkInterfaceId)
                .withPrivateIpAddress(privateIp)
                .withAllowReassociation(allowReassociation));
    }
}

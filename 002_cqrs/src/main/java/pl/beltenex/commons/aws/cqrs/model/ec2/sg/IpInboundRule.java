/*
 * Inbound rule whose allowed source is an address range in CIDR notation.
 */
package pl.beltenex.commons.aws.cqrs.model.ec2.sg;

import com.amazonaws.services.ec2.model.IpPermission;

public class IpInboundRule extends InboundRule
{
    private final String cidr;

    public IpInboundRule(String protocol, String groupId, int fromPort, int toPort, String cidr)
    {
        super(protocol, groupId, fromPort, toPort);
        this.cidr = cidr;
    }

    @Override
    protected IpPermission withSource(IpPermission permission)
    {
        // The CIDR text is passed on without a format check.
        return permission.withIpRanges(cidr);
    }
}

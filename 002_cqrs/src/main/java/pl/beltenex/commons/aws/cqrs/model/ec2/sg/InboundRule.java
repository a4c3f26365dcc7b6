/*
 * Holds the protocol, target group id and port range and builds the EC2 IpPermission, leaving the
 * source part to each subclass.
 */
package pl.beltenex.commons.aws.cqrs.model.ec2.sg;

import com.amazonaws.services.ec2.model.IpPermission;

/**
 * An inbound rule of a security group; subclasses name where the traffic may come from.
 */
public abstract class InboundRule
{
    private final String protocol;
    /**
     * Not put into the permission; callers read it through getGroupId.
     */
    private final String groupId;
    private final int fromPort;
    private final int toPort;

    protected InboundRule(String protocol, String groupId, int fromPort, int toPort)
    {
        this.protocol = protocol;
        this.groupId = groupId;
        this.fromPort = fromPort;
        this.toPort = toPort;
    }

    public String getGroupId()
    {
        return groupId;
    }

    public IpPermission toIpPermission()
    {
        // Protocol and ports are filled first, then withSource adds the subclass's source to the
        // same permission.
        return withSource(new IpPermission().withIpProtocol(protocol).withFromPort(fromPort).withToPort(toPort));
    }

    protected abstract IpPermission withSource(IpPermission permission);
}

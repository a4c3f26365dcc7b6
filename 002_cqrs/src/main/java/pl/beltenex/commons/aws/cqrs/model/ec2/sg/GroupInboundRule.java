/*
 * Inbound rule whose allowed source is another security group, named by its id.
 */
package pl.beltenex.commons.aws.cqrs.model.ec2.sg;

import com.amazonaws.services.ec2.model.IpPermission;
import com.amazonaws.services.ec2.model.UserIdGroupPair;

public class GroupInboundRule extends InboundRule
{
    private final String sourceGroupId;

    public GroupInboundRule(String protocol, String groupId, int fromPort, int toPort, String sourceGroupId)
    {
        super(protocol, groupId, fromPort, toPort);
        this.sourceGroupId = sourceGroupId;
    }

    @Override
    protected IpPermission withSource(IpPermission permission)
    {
        // The pair carries only the group id, no account id; the protocol and ports are already
        // set by toIpPermission.
        return permission.withUserIdGroupPairs(new UserIdGroupPair().withGroupId(sourceGroupId));
    }
}

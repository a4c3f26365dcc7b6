/*
 * Creates and deletes EC2 security groups and opens inbound access on them through one EC2 client.
 * Creation returns only the new group id, wrapped in an AwsSecurityGroup. An inbound rule carries
 * its own group id and converts itself to an IpPermission, so adding one needs no separate group
 * argument.
 */
package pl.beltenex.commons.aws.cqrs.operations.ec2;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.AuthorizeSecurityGroupIngressRequest;
import com.amazonaws.services.ec2.model.CreateSecurityGroupRequest;
import com.amazonaws.services.ec2.model.DeleteSecurityGroupRequest;

import pl.beltenex.commons.aws.cqrs.model.ec2.sg.AwsSecurityGroup;
import pl.beltenex.commons.aws.cqrs.model.ec2.sg.InboundRule;

public class SecurityGroupOperations
{
    private final AmazonEC2 amazonEC2;

    public SecurityGroupOperations(AmazonEC2 amazonEC2)
    {
        this.amazonEC2 = amazonEC2;
    }

    /**
     * EC2 requires a description, so the group's name serves as one.
     */
    public AwsSecurityGroup createSecurityGroup(String name, String vpcId)
    {
        return new AwsSecurityGroup(amazonEC2.createSecurityGroup(
                new CreateSecurityGroupRequest(name, name).withVpcId(vpcId)).getGroupId());
    }

    public void deleteSecurityGroup(String groupId)
    {
        // The group is addressed by id only, not by name.
        amazonEC2.deleteSecurityGroup(new DeleteSecurityGroupRequest().withGroupId(groupId));
    }

    public void addInboundRule(InboundRule rule)
    {
        // Each call authorizes exactly the one permission that the rule converts to.
        amazonEC2.authorizeSecurityGroupIngress(new AuthorizeSecurityGroupIngressRequest()
                .withGroupId(rule.getGroupId())
                .withIpPermissions(rule.toIpPermission()));
    }
}

/*
 * Identifies a security group by its id, with a name and VPC id that can be added afterwards
 * through chained setters; equality covers all three.
 */
package pl.beltenex.commons.aws.cqrs.model.ec2.sg;

import java.util.Objects;

public class AwsSecurityGroup
{
    private final String id;
    private String groupName;
    private String vpcId;

    public AwsSecurityGroup(String id)
    {
        this.id = id;
    }

    /**
     * Mutates and returns this object; since equals and hashCode include the name, setting it
     * after the group is in a hash set or is a map key leaves it in the wrong bucket.
     */
    public AwsSecurityGroup withGroupName(String groupName)
    {
        this.groupName = groupName;
        return this;
    }

    public AwsSecurityGroup withVpcId(String vpcId)
    {
        this.vpcId = vpcId;
        return this;
    }

    public String getId()
    {
        return id;
    }

    public String getGroupName()
    {
        return groupName;
    }

    public String getVpcId()
    {
        return vpcId;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AwsSecurityGroup that = (AwsSecurityGroup) o;
        return Objects.equals(id, that.id) && Objects.equals(groupName, that.groupName)
                && Objects.equals(vpcId, that.vpcId);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id, groupName, vpcId);
    }
}

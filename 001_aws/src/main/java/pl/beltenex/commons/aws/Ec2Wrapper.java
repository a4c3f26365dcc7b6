/*
 * Wraps the Auto Scaling and EC2 clients for two jobs: listing the EC2 instances that belong to
 * one Auto Scaling group, and writing an instance's Name tag. Listing takes two steps. First it
 * collects member ids from the group description, then it asks EC2 for the full instance records
 * by those ids. InstanceNameUpdater builds on both methods.
 */
package pl.beltenex.commons.aws;

import com.amazonaws.services.autoscaling.AmazonAutoScaling;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingGroupsRequest;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Tag;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class Ec2Wrapper {
    private final AmazonAutoScaling autoScaling;
    private final AmazonEC2 ec2;

    public Ec2Wrapper(AmazonAutoScaling autoScaling, AmazonEC2 ec2) {
        this.autoScaling = autoScaling;
        this.ec2 = ec2;
    }

    /**
     * The EC2 instances that are members of the given Auto Scaling group.
     */
    public List<Instance> describeInstances(String autoScalingGroupName) {
        List<String> ids = autoScaling.describeAutoScalingGroups(new DescribeAutoScalingGroupsRequest()
                        .withAutoScalingGroupNames(autoScalingGroupName)).getAutoScalingGroups().stream()
                .flatMap(group -> group.getInstances().stream())
                .map(com.amazonaws.services.autoscaling.model.Instance::getInstanceId)
                .collect(Collectors.toList());
        // This guard is needed because a DescribeInstances request that names no ids describes
        // every instance in the region instead of none. An unknown group name also ends here.
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }
        return ec2.describeInstances(new DescribeInstancesRequest().withInstanceIds(ids)).getReservations().stream()
                .flatMap(reservation -> reservation.getInstances().stream())
                .collect(Collectors.toList());
    }

    public void setInstanceName(Instance instance, String name) {
        // CreateTags overwrites the value of an existing Name tag rather than adding a second tag
        // with the same key.
        ec2.createTags(new CreateTagsRequest().withResources(instance.getInstanceId()).withTags(new Tag("Name", name)));
    }
}

/*
 * Walks through the library against the in-memory AwsCloud in eu-west-1. It builds discovery and
 * operations objects over the cloud's Auto Scaling, EC2 and CloudWatch clients and creates a group
 * from a launch configuration. It then names one instance through Ec2Wrapper and lists the web-
 * groups with each instance's Name tag. Finally it creates a security group in a VPC seeded into
 * the cloud's state and removes the group. All steps share the same client objects, so the changes
 * one step makes are visible to the next.
 */
package pl.beltenex.commons.aws.example;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.autoscaling.AmazonAutoScaling;
import com.amazonaws.services.autoscaling.model.CreateLaunchConfigurationRequest;
import com.amazonaws.services.cloudwatch.AmazonCloudWatch;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.Instance;

import pl.beltenex.commons.aws.Ec2Wrapper;
import pl.beltenex.commons.aws.cqrs.discovery.AutoScalingDiscovery;
import pl.beltenex.commons.aws.cqrs.discovery.ClassicLoadBalancingDiscovery;
import pl.beltenex.commons.aws.cqrs.discovery.Ec2Discovery;
import pl.beltenex.commons.aws.cqrs.model.AwsAutoScalingGroup;
import pl.beltenex.commons.aws.cqrs.model.ec2.sg.AwsSecurityGroup;
import pl.beltenex.commons.aws.cqrs.operations.AutoScalingOperations;
import pl.beltenex.commons.aws.cqrs.operations.ec2.SecurityGroupOperations;
import pl.beltenex.commons.aws.cqrs.utils.Awaitilities;
import pl.beltenex.commons.aws.test.AwsCloud;

/**
 * The README's example: the clients of an in-memory AwsCloud handed to the cqrs classes and to Ec2Wrapper.
 */
public class AwsCloudExample {

    public static void main(String[] args) {
        Region region = Region.getRegion(Regions.EU_WEST_1);
        AwsCloud cloud = new AwsCloud();
        AmazonAutoScaling autoScaling = cloud.autoScalingClient();
        autoScaling.setRegion(region);
        AmazonEC2 ec2 = cloud.ec2Client();
        ec2.setRegion(region);
        AmazonCloudWatch cloudWatch = cloud.cloudWatchClient();
        cloudWatch.setRegion(region);

        Awaitilities awaitilities = new Awaitilities();
        // The final 1000 is how long getInstance waits, in milliseconds, for EC2 to describe an
        // instance.
        Ec2Discovery ec2Discovery = new Ec2Discovery(region.getName(), ec2, autoScaling, awaitilities, 1000);
        AutoScalingDiscovery discovery = new AutoScalingDiscovery(autoScaling, ec2Discovery);
        // The group has no classic load balancer, so no classic ELB client is asked.
        AutoScalingOperations operations = new AutoScalingOperations(region.getName(), autoScaling, cloudWatch,
                discovery, new ClassicLoadBalancingDiscovery(null), awaitilities, 1000, 1000, 1000, 100);

        // Registers web-lc, which the group created below names as its launch configuration.
        autoScaling.createLaunchConfiguration(new CreateLaunchConfigurationRequest()
                .withLaunchConfigurationName("web-lc"));
        AwsAutoScalingGroup created = operations.create(new AwsAutoScalingGroup.Builder()
                .withAutoScalingGroupName("web-blue").withLaunchConfigurationName("web-lc")
                .withMinSize(1).withDesiredCapacity(2).withMaxSize(3).build());
        System.out.println("Created " + created.getAutoScalingGroupName() + " with "
                + created.getAwsInstances().size() + " instances");

        Ec2Wrapper ec2Wrapper = new Ec2Wrapper(autoScaling, ec2);
        Instance first = ec2Wrapper.describeInstances("web-blue").get(0);
        // Sets the Name tag on the group's first instance. The listing below therefore prints
        // web-1 for it and '' for the others, because retrieveInstanceNameTag returns the empty
        // string when an instance has no Name tag.
        ec2Wrapper.setInstanceName(first, "web-1");

        // The prefix match uses startsWith, so web-blue is included.
        for (AwsAutoScalingGroup group : discovery.listAutoScalingGroupsByPrefix("web-")) {
            group.getAwsInstances().forEach(instance -> System.out.println("Listed " + group.getAutoScalingGroupName()
                    + ": " + instance.getInstanceId() + " named '"
                    + ec2Discovery.retrieveInstanceNameTag(instance.getInstanceId()) + "'"));
        }

        // Adds vpc-1 directly to the in-memory EC2 state so that createSecurityGroup has a VPC to
        // create the group in.
        cloud.getRegion(region.getName()).ec2().state().vpcs.add("vpc-1");
        AwsSecurityGroup securityGroup = new SecurityGroupOperations(ec2).createSecurityGroup("web", "vpc-1");
        System.out.println("Created security group " + securityGroup.getId());

        operations.removeAutoScalingGroup("web-blue");
        // The prefix listing runs again after removal to show which groups remain.
        System.out.println("Groups left with prefix web-: " + discovery.listAutoScalingGroupsByPrefix("web-").size());
    }
}

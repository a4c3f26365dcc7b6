/*
 * Reads Auto Scaling groups, tags and scaling policies through the AmazonAutoScaling client and
 * turns them into the library's model types. Every describe call goes through BatchQuery. It is
 * handed the request, how to set a next token on it, the call to run, and where the items and the
 * next token sit in the result, and its execute returns a list of items. Converting a group also
 * asks Ec2Discovery for the full records of the group's members. One group lookup therefore costs
 * both Auto Scaling and EC2 calls.
 */
package pl.beltenex.commons.aws.cqrs.discovery;

import com.amazonaws.services.autoscaling.AmazonAutoScaling;
import com.amazonaws.services.autoscaling.model.AutoScalingGroup;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingGroupsRequest;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingGroupsResult;
import com.amazonaws.services.autoscaling.model.DescribePoliciesRequest;
import com.amazonaws.services.autoscaling.model.DescribePoliciesResult;
import com.amazonaws.services.autoscaling.model.DescribeTagsRequest;
import com.amazonaws.services.autoscaling.model.DescribeTagsResult;
import com.amazonaws.services.autoscaling.model.Filter;
import com.amazonaws.services.autoscaling.model.Instance;
import com.amazonaws.services.autoscaling.model.TagDescription;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import pl.beltenex.commons.aws.cqrs.model.AwsAutoScalingGroup;
import pl.beltenex.commons.aws.cqrs.model.AwsScalingPolicies;
import pl.beltenex.commons.aws.cqrs.model.ec2.AwsAutoScalingTag;
import pl.beltenex.commons.aws.cqrs.utils.BatchQuery;

public class AutoScalingDiscovery {

    private final AmazonAutoScaling amazonAutoScaling;
    private final Ec2Discovery ec2Discovery;

    public AutoScalingDiscovery(AmazonAutoScaling amazonAutoScaling, Ec2Discovery ec2Discovery) {
        this.amazonAutoScaling = amazonAutoScaling;
        this.ec2Discovery = ec2Discovery;
    }

    public List<AwsAutoScalingGroup> getAutoScalingGroupsByNames(List<String> names) {
        // This guard is needed because a request with no group names makes Auto Scaling describe
        // every group.
        if (names.isEmpty()) {
            return Collections.emptyList();
        }
        return toAwsGroups(describeGroups(new DescribeAutoScalingGroupsRequest().withAutoScalingGroupNames(names)));
    }

    public AwsAutoScalingGroup getAutoScalingGroupByName(String name) {
        // Returns null instead of throwing for a missing group; with one name at most one group
        // comes back.
        return getAutoScalingGroupsByNames(Collections.singletonList(name)).stream().findFirst().orElse(null);
    }

    public AutoScalingGroup getAutoScalingGroupRaw(String name) {
        // Same lookup as above, but it returns the SDK's AutoScalingGroup unconverted, which skips
        // the EC2 calls that conversion makes.
        return describeGroups(new DescribeAutoScalingGroupsRequest().withAutoScalingGroupNames(name)).stream()
                .findFirst().orElse(null);
    }

    public List<AwsAutoScalingGroup> listAutoScalingGroupsByPrefix(String prefix) {
        // Describes every group in the client's region, then filters by name prefix in memory;
        // only the matching groups are converted, so only they cost EC2 lookups.
        return toAwsGroups(describeGroups(new DescribeAutoScalingGroupsRequest()).stream()
                .filter(group -> group.getAutoScalingGroupName().startsWith(prefix))
                .collect(Collectors.toList()));
    }

    public List<AwsAutoScalingTag> findTags(String key, String value) {
        // A tag is returned only if it matches both filters, so only tags with exactly this key
        // and this value come back, from any group.
        return new BatchQuery.Builder()
                .requesting(new DescribeTagsRequest().withFilters(
                        new Filter().withName("key").withValues(key),
                        new Filter().withName("value").withValues(value)))
                .settingNewToken((token, r) -> r.setNextToken(token))
                .executingRequest(amazonAutoScaling::describeTags)
                .havingResultIn(DescribeTagsResult::getTags)
                .havingNextTokenIn(DescribeTagsResult::getNextToken)
                .build()
                .execute().stream()
                .map(AutoScalingDiscovery::toAwsTag)
                .collect(Collectors.toList());
    }

    public AwsScalingPolicies getScalingPolicies(String groupName) {
        // Policies are collected into one AwsScalingPolicies through addPolicy; a group without
        // policies yields an empty container.
        AwsScalingPolicies policies = new AwsScalingPolicies();
        new BatchQuery.Builder()
                .requesting(new DescribePoliciesRequest().withAutoScalingGroupName(groupName))
                .settingNewToken((token, r) -> r.setNextToken(token))
                .executingRequest(amazonAutoScaling::describePolicies)
                .havingResultIn(DescribePoliciesResult::getScalingPolicies)
                .havingNextTokenIn(DescribePoliciesResult::getNextToken)
                .build()
                .execute()
                .forEach(policies::addPolicy);
        return policies;
    }

    /**
     * Shared by the three group lookups. The request passed in is the object whose next token
     * BatchQuery sets between calls.
     */
    private List<AutoScalingGroup> describeGroups(DescribeAutoScalingGroupsRequest request) {
        return new BatchQuery.Builder()
                .requesting(request)
                .settingNewToken((token, r) -> r.setNextToken(token))
                .executingRequest(amazonAutoScaling::describeAutoScalingGroups)
                .havingResultIn(DescribeAutoScalingGroupsResult::getAutoScalingGroups)
                .havingNextTokenIn(DescribeAutoScalingGroupsResult::getNextToken)
                .build()
                .execute();
    }

    /**
     * Copies group settings field by field and maps tags through toAwsTag. Members are reduced to
     * ids and fetched again from EC2 through ec2Discovery.getInstances, one lookup per group,
     * which returns an empty list for a group without instances.
     */
    private List<AwsAutoScalingGroup> toAwsGroups(List<AutoScalingGroup> groups) {
        return groups.stream()
                .map(group -> new AwsAutoScalingGroup.Builder()
                        .withAutoScalingGroupName(group.getAutoScalingGroupName())
                        .withLaunchConfigurationName(group.getLaunchConfigurationName())
                        .withMinSize(group.getMinSize())
                        .withMaxSize(group.getMaxSize())
                        .withDesiredCapacity(group.getDesiredCapacity())
                        .withDefaultCooldown(group.getDefaultCooldown())
                        .withAvailabilityZones(group.getAvailabilityZones())
                        .withLoadBalancerNames(group.getLoadBalancerNames())
                        .withHealthCheckType(group.getHealthCheckType())
                        .withHealthCheckGracePeriod(group.getHealthCheckGracePeriod())
                        .withPlacementGroup(group.getPlacementGroup())
                        .withVpcZoneIdentifier(group.getVPCZoneIdentifier())
                        .withNewInstancesProtectedFromScaleIn(group.getNewInstancesProtectedFromScaleIn())
                        .withTags(group.getTags().stream()
                                .map(AutoScalingDiscovery::toAwsTag)
                                .collect(Collectors.toList()))
                        .withTerminationPolicies(group.getTerminationPolicies())
                        .withCreated(group.getCreatedTime())
                        .withAwsInstances(ec2Discovery.getInstances(group.getInstances().stream()
                                .map(Instance::getInstanceId)
                                .collect(Collectors.toList())))
                        .build())
                .collect(Collectors.toList());
    }

    private static AwsAutoScalingTag toAwsTag(TagDescription tag) {
        // Keeps the resource id, which for Auto Scaling tags is the group name, and the
        // propagate-at-launch flag.
        return new AwsAutoScalingTag(tag.getResourceId(), tag.getKey(), tag.getValue(), tag.getPropagateAtLaunch());
    }
}

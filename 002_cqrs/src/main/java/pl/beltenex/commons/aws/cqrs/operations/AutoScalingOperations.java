/*
 * Drives Auto Scaling groups through the SDK: creating and copying groups, copying scaling
 * policies with their CloudWatch alarms, resizing, tagging, detaching load balancers and removing
 * groups. Reads go through AutoScalingDiscovery and ClassicLoadBalancingDiscovery, and writes go
 * straight to the AmazonAutoScaling and AmazonCloudWatch clients. Slow steps poll through
 * Awaitilities using the configured timeouts and the shared poll interval; the region appears only
 * in the wait descriptions. copy is built on create, and removeAutoScalingGroup empties a group
 * before deleting it because a group that still has instances is deleted only with force.
 */
package pl.beltenex.commons.aws.cqrs.operations;

import com.amazonaws.services.autoscaling.AmazonAutoScaling;
import com.amazonaws.services.autoscaling.model.Alarm;
import com.amazonaws.services.autoscaling.model.CreateAutoScalingGroupRequest;
import com.amazonaws.services.autoscaling.model.CreateOrUpdateTagsRequest;
import com.amazonaws.services.autoscaling.model.DeleteAutoScalingGroupRequest;
import com.amazonaws.services.autoscaling.model.DeleteTagsRequest;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingGroupsRequest;
import com.amazonaws.services.autoscaling.model.DetachLoadBalancersRequest;
import com.amazonaws.services.autoscaling.model.PutScalingPolicyRequest;
import com.amazonaws.services.autoscaling.model.ScalingPolicy;
import com.amazonaws.services.autoscaling.model.SetInstanceProtectionRequest;
import com.amazonaws.services.autoscaling.model.Tag;
import com.amazonaws.services.autoscaling.model.UpdateAutoScalingGroupRequest;
import com.amazonaws.services.cloudwatch.AmazonCloudWatch;
import com.amazonaws.services.cloudwatch.model.DescribeAlarmsRequest;
import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.cloudwatch.model.MetricAlarm;
import com.amazonaws.services.cloudwatch.model.PutMetricAlarmRequest;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import pl.beltenex.commons.aws.cqrs.discovery.AutoScalingDiscovery;
import pl.beltenex.commons.aws.cqrs.discovery.ClassicLoadBalancingDiscovery;
import pl.beltenex.commons.aws.cqrs.model.AwsAutoScalingGroup;
import pl.beltenex.commons.aws.cqrs.model.ec2.AwsAutoScalingTag;
import pl.beltenex.commons.aws.cqrs.utils.Awaitilities;

public class AutoScalingOperations {

  /**
   * This is the CloudWatch dimension that names an Auto Scaling group. copyAlarm rewrites
   * dimensions with this name so that copied alarms watch the target group.
   */
  private static final String GROUP_NAME_DIMENSION = "AutoScalingGroupName";

  private final String region;
  private final AmazonAutoScaling autoScaling;
  private final AmazonCloudWatch cloudWatch;
  private final AutoScalingDiscovery asgDiscovery;
  private final ClassicLoadBalancingDiscovery elbDiscovery;
  private final Awaitilities awaitilities;
  /**
   * Timeouts for the two waits in removeAutoScalingGroup and the one in waitForAsgToChangeSize.
   * Each is passed to Awaitilities together with pollIntervalMillis.
   */
  private final long instancesTerminationTimeoutMillis;
  private final long deletionTimeoutMillis;
  private final long sizeChangeTimeoutMillis;
  private final long pollIntervalMillis;

  public AutoScalingOperations(String region, AmazonAutoScaling autoScaling, AmazonCloudWatch cloudWatch,
      AutoScalingDiscovery asgDiscovery, ClassicLoadBalancingDiscovery elbDiscovery, Awaitilities awaitilities,
      long instancesTerminationTimeoutMillis, long deletionTimeoutMillis, long sizeChangeTimeoutMillis,
      long pollIntervalMillis) {
    this.region = region;
    this.autoScaling = autoScaling;
    this.cloudWatch = cloudWatch;
    this.asgDiscovery = asgDiscovery;
    this.elbDiscovery = elbDiscovery;
    this.awaitilities = awaitilities;
    this.instancesTerminationTimeoutMillis = instancesTerminationTimeoutMillis;
    this.deletionTimeoutMillis = deletionTimeoutMillis;
    this.sizeChangeTimeoutMillis = sizeChangeTimeoutMillis;
    this.pollIntervalMillis = pollIntervalMillis;
  }

  /**
   * Creates the group with the template's set fields; returns it as discovery then finds it, or
   * null.
   */
  public AwsAutoScalingGroup create(AwsAutoScalingGroup template) {
    String name = template.getAutoScalingGroupName();
    // Template fields go onto the request unchanged. Tags are rebound to the new group's name
    // whatever resource id they carry, and a null tag list leaves tags unset.
    autoScaling.createAutoScalingGroup(new CreateAutoScalingGroupRequest()
        .withAutoScalingGroupName(name)
        .withLaunchConfigurationName(template.getLaunchConfigurationName())
        .withMinSize(template.getMinSize())
        .withMaxSize(template.getMaxSize())
        .withDesiredCapacity(template.getDesiredCapacity())
        .withDefaultCooldown(template.getDefaultCooldown())
        .withAvailabilityZones(template.getAvailabilityZones())
        .withLoadBalancerNames(template.getLoadBalancerNames())
        .withHealthCheckType(template.getHealthCheckType())
        .withHealthCheckGracePeriod(template.getHealthCheckGracePeriod())
        .withPlacementGroup(template.getPlacementGroup())
        .withVPCZoneIdentifier(template.getVpcZoneIdentifier())
        .withNewInstancesProtectedFromScaleIn(template.getNewInstancesProtectedFromScaleIn())
        .withTags(template.getTags() == null ? null : template.getTags().stream()
            .map(tag -> toSdkTag(name, tag))
            .collect(Collectors.toList()))
        .withTerminationPolicies(template.getTerminationPolicies()));
    // The group is read back right after the create call, with no wait in between.
    return asgDiscovery.getAutoScalingGroupByName(name);
  }

  /**
   * Creates a group like the source group, with every field that newMeta sets taken from newMeta.
   */
  public AwsAutoScalingGroup copy(String sourceName, AwsAutoScalingGroup newMeta) {
    AwsAutoScalingGroup source = asgDiscovery.getAutoScalingGroupByName(sourceName);
    // The name always comes from newMeta; every other field goes through either, so a null in
    // newMeta means "keep the source's value". For example, newMeta with only a name and maxSize
    // 10 gets the source's launch configuration, min size and desired capacity, with max 10. An
    // empty list in newMeta is not null, so it replaces the source's list. Source tags are rebound
    // to the new name inside create.
    return create(new AwsAutoScalingGroup.Builder()
        .withAutoScalingGroupName(newMeta.getAutoScalingGroupName())
        .withLaunchConfigurationName(
            either(newMeta.getLaunchConfigurationName(), source.getLaunchConfigurationName()))
        .withMinSize(either(newMeta.getMinSize(), source.getMinSize()))
        .withMaxSize(either(newMeta.getMaxSize(), source.getMaxSize()))
        .withDesiredCapacity(either(newMeta.getDesiredCapacity(), source.getDesiredCapacity()))
        .withDefaultCooldown(either(newMeta.getDefaultCooldown(), source.getDefaultCooldown()))
        .withAvailabilityZones(either(newMeta.getAvailabilityZones(), source.getAvailabilityZones()))
        .withLoadBalancerNames(either(newMeta.getLoadBalancerNames(), source.getLoadBalancerNames()))
        .withHealthCheckType(either(newMeta.getHealthCheckType(), source.getHealthCheckType()))
        .withHealthCheckGracePeriod(
            either(newMeta.getHealthCheckGracePeriod(), source.getHealthCheckGracePeriod()))
        .withPlacementGroup(either(newMeta.getPlacementGroup(), source.getPlacementGroup()))
        .withVpcZoneIdentifier(either(newMeta.getVpcZoneIdentifier(), source.getVpcZoneIdentifier()))
        .withNewInstancesProtectedFromScaleIn(either(newMeta.getNewInstancesProtectedFromScaleIn(),
            source.getNewInstancesProtectedFromScaleIn()))
        .withTags(either(newMeta.getTags(), source.getTags()))
        .withTerminationPolicies(
            either(newMeta.getTerminationPolicies(), source.getTerminationPolicies()))
        .build());
  }

  /**
   * Puts each scaling policy of the source group for the target group, then copies each of its
   * alarms, named with the suffix appended, to act on the new policy and watch the target group.
   */
  public void copyScalingPolicies(String source, String target, String alarmNameSuffix) {
    // Policies are put on the target one at a time, so a failure partway through leaves the
    // earlier policies already on the target.
    for (ScalingPolicy policy : asgDiscovery.getScalingPolicies(source).getPolicies()) {
      // Each field comes from the source policy. emptyToNull keeps a policy without steps from
      // sending an empty step list. The returned ARN names the new policy and becomes the action
      // of each copied alarm.
      String policyArn = autoScaling.putScalingPolicy(new PutScalingPolicyRequest()
          .withAutoScalingGroupName(target)
          .withPolicyName(policy.getPolicyName())
          .withPolicyType(policy.getPolicyType())
          .withAdjustmentType(policy.getAdjustmentType())
          .withMinAdjustmentStep(policy.getMinAdjustmentStep())
          .withMinAdjustmentMagnitude(policy.getMinAdjustmentMagnitude())
          .withScalingAdjustment(policy.getScalingAdjustment())
          .withCooldown(policy.getCooldown())
          .withMetricAggregationType(policy.getMetricAggregationType())
          .withStepAdjustments(emptyToNull(policy.getStepAdjustments()))
          .withEstimatedInstanceWarmup(policy.getEstimatedInstanceWarmup())
          .withTargetTrackingConfiguration(policy.getTargetTrackingConfiguration())
          .withEnabled(policy.getEnabled())
          .withPredictiveScalingConfiguration(policy.getPredictiveScalingConfiguration()))
          .getPolicyARN();
      // Each alarm linked to the source policy is looked up by name to get its full definition. A
      // name that matches nothing returns an empty list, so nothing is copied for it.
      for (Alarm alarm : policy.getAlarms()) {
        cloudWatch.describeAlarms(new DescribeAlarmsRequest().withAlarmNames(alarm.getAlarmName()))
            .getMetricAlarms()
            .forEach(metricAlarm -> copyAlarm(metricAlarm, alarmNameSuffix, policyArn, target));
      }
    }
  }

  public void detachLoadBalancers(String groupName) {
    // Does nothing when discovery reports no load balancer list. Otherwise every listed name is
    // detached in a single call.
    List<String> loadBalancerNames = asgDiscovery.getAutoScalingGroupByName(groupName).getLoadBalancerNames();
    if (loadBalancerNames != null) {
      autoScaling.detachLoadBalancers(new DetachLoadBalancersRequest().withAutoScalingGroupName(groupName)
          .withLoadBalancerNames(loadBalancerNames));
    }
  }

  public void setSizes(String groupName, int minSize, int desiredCapacity, int maxSize) {
    // All three sizes go in one update, so they are applied together. removeAutoScalingGroup calls
    // this with 0, 0, 0.
    autoScaling.updateAutoScalingGroup(new UpdateAutoScalingGroupRequest().withAutoScalingGroupName(groupName)
        .withMinSize(minSize).withDesiredCapacity(desiredCapacity).withMaxSize(maxSize));
  }

  public void setTerminationPolicies(String groupName, List<String> terminationPolicies) {
    autoScaling.updateAutoScalingGroup(new UpdateAutoScalingGroupRequest().withAutoScalingGroupName(groupName)
        .withTerminationPolicies(terminationPolicies));
  }

  public void setScaleInProtection(String groupName, String instanceId, boolean protectedFromScaleIn) {
    // Changes scale-in protection for a single instance of the group.
    autoScaling.setInstanceProtection(new SetInstanceProtectionRequest().withAutoScalingGroupName(groupName)
        .withInstanceIds(instanceId).withProtectedFromScaleIn(protectedFromScaleIn));
  }

  public void createOrUpdateTag(AwsAutoScalingTag tag) {
    // A one-element list lets single and bulk tagging share one request path.
    createOrUpdateTags(Collections.singletonList(tag));
  }

  public void createOrUpdateTags(List<AwsAutoScalingTag> tags) {
    // Unlike create, each tag here is bound to its own resourceId, so one call can tag several
    // groups.
    autoScaling.createOrUpdateTags(new CreateOrUpdateTagsRequest().withTags(tags.stream()
        .map(tag -> toSdkTag(tag.resourceId(), tag))
        .collect(Collectors.toList())));
  }

  public void deleteTag(AwsAutoScalingTag tag) {
    // Builds the same SDK tag as createOrUpdateTags and sends it alone in a delete request.
    autoScaling.deleteTags(new DeleteTagsRequest().withTags(toSdkTag(tag.resourceId(), tag)));
  }

  /**
   * Sizes the group to 0, waits until it has no instances, deletes it and waits until the deletion
   * is done or in progress.
   */
  public void removeAutoScalingGroup(String groupName) {
    // Zero for min, desired and max keeps the group from launching replacements while its
    // instances terminate.
    setSizes(groupName, 0, 0, 0);
    // Polls the raw group until its instance list is empty. Deletion has to wait for this, because
    // an unforced delete of a group that still has instances is refused.
    awaitilities.awaitTillActionSucceed(instancesTerminationTimeoutMillis, pollIntervalMillis, 0,
        "termination of the instances of " + groupName + " in " + region,
        () -> asgDiscovery.getAutoScalingGroupRaw(groupName).getInstances().isEmpty());
    autoScaling.deleteAutoScalingGroup(new DeleteAutoScalingGroupRequest().withAutoScalingGroupName(groupName));
    // The wait passes once every group returned for the name has status "Delete in progress".
    // allMatch is true on an empty list, so a group that is already gone also counts as done.
    awaitilities.awaitTillActionSucceed(deletionTimeoutMillis, pollIntervalMillis, 0,
        "deletion of " + groupName + " in " + region,
        () -> autoScaling.describeAutoScalingGroups(
                new DescribeAutoScalingGroupsRequest().withAutoScalingGroupNames(groupName))
            .getAutoScalingGroups().stream()
            .allMatch(group -> "Delete in progress".equals(group.getStatus())));
  }

  public void deleteForcefully(String groupName) {
    // ForceDelete removes the group together with its instances, skipping the resize and both
    // waits of removeAutoScalingGroup.
    autoScaling.deleteAutoScalingGroup(new DeleteAutoScalingGroupRequest().withAutoScalingGroupName(groupName)
        .withForceDelete(true));
  }

  /**
   * Waits until the group has desiredCapacity instances and each of its load balancers, asked in
   * order, reports them in service.
   */
  public void waitForAsgToChangeSize(String groupName, int desiredCapacity) {
    awaitilities.awaitTillActionSucceed(sizeChangeTimeoutMillis, pollIntervalMillis, 0,
        "size " + desiredCapacity + " of " + groupName + " in " + region, () -> {
          // Each poll re-reads the group, so the instance count and load balancer names are
          // current.
          AwsAutoScalingGroup group = asgDiscovery.getAutoScalingGroupByName(groupName);
          List<String> loadBalancerNames = group.getLoadBalancerNames();
          // The count must match exactly: with desiredCapacity 3, either two or four instances
          // keep it waiting. A null load balancer list skips the service check, an empty one
          // passes, and allMatch stops at the first balancer that is not ready.
          return group.getAwsInstances().size() == desiredCapacity && (loadBalancerNames == null
              || loadBalancerNames.stream()
              .allMatch(name -> elbDiscovery.areInstancesInService(name, group.getAwsInstances())));
        });
  }

  /**
   * Writes a copy of the alarm named with nameSuffix appended; "cpu-high" with "-b" becomes
   * "cpu-high-b". The alarm actions are replaced by the single policyArn, and an
   * AutoScalingGroupName dimension is rewritten to targetGroup while other dimensions pass
   * through. Lists go through emptyToNull so that unset lists are not sent empty.
   */
  private void copyAlarm(MetricAlarm alarm, String nameSuffix, String policyArn, String targetGroup) {
    cloudWatch.putMetricAlarm(new PutMetricAlarmRequest()
        .withAlarmName(alarm.getAlarmName() + nameSuffix)
        .withAlarmDescription(alarm.getAlarmDescription())
        .withActionsEnabled(alarm.getActionsEnabled())
        .withOKActions(emptyToNull(alarm.getOKActions()))
        .withAlarmActions(policyArn)
        .withInsufficientDataActions(emptyToNull(alarm.getInsufficientDataActions()))
        .withMetricName(alarm.getMetricName())
        .withNamespace(alarm.getNamespace())
        .withStatistic(alarm.getStatistic())
        .withExtendedStatistic(alarm.getExtendedStatistic())
        .withDimensions(emptyToNull(alarm.getDimensions().stream()
            .map(dimension -> GROUP_NAME_DIMENSION.equals(dimension.getName())
                ? new Dimension().withName(GROUP_NAME_DIMENSION).withValue(targetGroup) : dimension)
            .collect(Collectors.toList())))
        .withPeriod(alarm.getPeriod())
        .withUnit(alarm.getUnit())
        .withEvaluationPeriods(alarm.getEvaluationPeriods())
        .withDatapointsToAlarm(alarm.getDatapointsToAlarm())
        .withThreshold(alarm.getThreshold())
        .withComparisonOperator(alarm.getComparisonOperator())
        .withTreatMissingData(alarm.getTreatMissingData())
        .withEvaluateLowSampleCountPercentile(alarm.getEvaluateLowSampleCountPercentile())
        .withMetrics(emptyToNull(alarm.getMetrics()))
        .withThresholdMetricId(alarm.getThresholdMetricId()));
  }

  /**
   * The groupName argument, not the tag's own resourceId, becomes the resource id, which lets
   * create bind template tags to the new group.
   */
  private static Tag toSdkTag(String groupName, AwsAutoScalingTag tag) {
    return new Tag().withResourceId(groupName).withResourceType("auto-scaling-group").withKey(tag.key())
        .withValue(tag.value()).withPropagateAtLaunch(tag.propagateAtLaunch());
  }

  private static <T> T either(T preferred, T fallback) {
    // copy calls this once per field, so newMeta wins wherever it is non-null.
    return preferred != null ? preferred : fallback;
  }

  /**
   * The SDK sends a list set empty as an empty parameter, while it leaves out an unset one.
   */
  private static <T> List<T> emptyToNull(List<T> list) {
    // A null list throws NullPointerException here; only an empty list is turned into null.
    return list.isEmpty() ? null : list;
  }
}

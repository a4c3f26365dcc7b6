/*
 * Emulates the Auto Scaling client on top of the in-memory region model held by AwsCloud: each
 * call resolves the current region, reads that region's auto scaling State (groups, launch
 * configuration names, scaling policies) and either changes it or reports from it. Creating a
 * group, updating all of its sizes or detaching instances generates fresh instances, registers
 * each through the region's EC2 builder and marks it in service on every load balancer the group
 * names. setRegion must be called before any API method, because every state lookup goes through
 * the region's name. Operations not overridden keep the AbstractAmazonAutoScaling behaviour.
 */
package pl.beltenex.commons.aws.test;

import com.amazonaws.regions.Region;
import com.amazonaws.services.autoscaling.AbstractAmazonAutoScaling;
import com.amazonaws.services.autoscaling.model.AmazonAutoScalingException;
import com.amazonaws.services.autoscaling.model.AutoScalingGroup;
import com.amazonaws.services.autoscaling.model.AutoScalingInstanceDetails;
import com.amazonaws.services.autoscaling.model.CreateAutoScalingGroupRequest;
import com.amazonaws.services.autoscaling.model.CreateAutoScalingGroupResult;
import com.amazonaws.services.autoscaling.model.CreateLaunchConfigurationRequest;
import com.amazonaws.services.autoscaling.model.CreateLaunchConfigurationResult;
import com.amazonaws.services.autoscaling.model.DeleteAutoScalingGroupRequest;
import com.amazonaws.services.autoscaling.model.DeleteAutoScalingGroupResult;
import com.amazonaws.services.autoscaling.model.DeleteLaunchConfigurationRequest;
import com.amazonaws.services.autoscaling.model.DeleteLaunchConfigurationResult;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingGroupsRequest;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingGroupsResult;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingInstancesRequest;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingInstancesResult;
import com.amazonaws.services.autoscaling.model.DescribeLaunchConfigurationsRequest;
import com.amazonaws.services.autoscaling.model.DescribeLaunchConfigurationsResult;
import com.amazonaws.services.autoscaling.model.DescribePoliciesRequest;
import com.amazonaws.services.autoscaling.model.DescribePoliciesResult;
import com.amazonaws.services.autoscaling.model.DescribeScalingActivitiesRequest;
import com.amazonaws.services.autoscaling.model.DescribeScalingActivitiesResult;
import com.amazonaws.services.autoscaling.model.DetachInstancesRequest;
import com.amazonaws.services.autoscaling.model.DetachInstancesResult;
import com.amazonaws.services.autoscaling.model.Instance;
import com.amazonaws.services.autoscaling.model.LaunchConfiguration;
import com.amazonaws.services.autoscaling.model.PutScalingPolicyRequest;
import com.amazonaws.services.autoscaling.model.PutScalingPolicyResult;
import com.amazonaws.services.autoscaling.model.ScalingPolicy;
import com.amazonaws.services.autoscaling.model.Tag;
import com.amazonaws.services.autoscaling.model.TagDescription;
import com.amazonaws.services.autoscaling.model.UpdateAutoScalingGroupRequest;
import com.amazonaws.services.autoscaling.model.UpdateAutoScalingGroupResult;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.RandomStringUtils;

import pl.beltenex.commons.aws.cqrs.model.AwsScalingPolicies;

class AmazonAutoScalingStub extends AbstractAmazonAutoScaling {
  /**
   * Shared cloud model that owns all state; the stub keeps no data of its own beyond the selected
   * region.
   */
  private final AwsCloud awsCloud;
  /**
   * Null until setRegion is called; it decides which region's state every later call reads and
   * writes.
   */
  private Region region;

  public AmazonAutoScalingStub(AwsCloud awsCloud) {
    this.awsCloud = awsCloud;
  }

  public void setRegion(Region region) {
    this.region = region;
  }

  @Override
  public DescribeAutoScalingGroupsResult describeAutoScalingGroups() {
    // The list is new, but it holds the live group objects, so a caller changing a returned group
    // changes the stored one.
    List<AutoScalingGroup> matchingAutoScalingGroups = autoScalingGroupsStream()
        .collect(Collectors.toList());

    return describeAutoScalingGroupsResult(matchingAutoScalingGroups);
  }

  @Override
  public DescribeAutoScalingGroupsResult describeAutoScalingGroups(
      DescribeAutoScalingGroupsRequest request) {
    // An empty name list returns every group; names with no matching group are skipped without an
    // error.
    List<AutoScalingGroup> matchingAutoScalingGroups = findAutoScalingGroupsByName(
        request.getAutoScalingGroupNames());

    return describeAutoScalingGroupsResult(matchingAutoScalingGroups);
  }

  @Override
  public CreateLaunchConfigurationResult createLaunchConfiguration(
      CreateLaunchConfigurationRequest request) {
    String launchConfigurationName = request.getLaunchConfigurationName();
    // Names are the only thing stored, so uniqueness is by exact name and the message text acts as
    // the error code.
    if (launchConfigurations().contains(launchConfigurationName)) {
      throw new AmazonAutoScalingException("LaunchConfigurationAlreadyExists");
    }

    launchConfigurations().add(launchConfigurationName);

    return new CreateLaunchConfigurationResult();
  }

  @Override
  public DeleteLaunchConfigurationResult deleteLaunchConfiguration(
      DeleteLaunchConfigurationRequest request) {
    String launchConfigurationName = request.getLaunchConfigurationName();
    // Deleting an unknown name fails, which mirrors the duplicate check on create.
    if (!launchConfigurations().contains(launchConfigurationName)) {
      throw new AmazonAutoScalingException("LaunchConfigurationDoesNotExist");
    }

    launchConfigurations().remove(launchConfigurationName);

    return new DeleteLaunchConfigurationResult();
  }

  @Override
  public DescribeLaunchConfigurationsResult describeLaunchConfigurations(
      DescribeLaunchConfigurationsRequest request) {
    List<String> launchConfigurationNames = request.getLaunchConfigurationNames();

    // Unlike group lookup, an empty name list matches nothing here, and the created time is the
    // moment of this describe call, not of creation.
    List<LaunchConfiguration> launchConfigurations = launchConfigurations()
        .stream()
        .filter(launchConfigurationNames::contains)
        .map(name -> new LaunchConfiguration()
            .withLaunchConfigurationName(name)
            .withCreatedTime(new Date()))
        .collect(Collectors.toList());

    return new DescribeLaunchConfigurationsResult()
        .withLaunchConfigurations(launchConfigurations);
  }

  @Override
  public DescribeScalingActivitiesResult describeScalingActivities(
      DescribeScalingActivitiesRequest request
  ) {
    // No activities are ever recorded, so the result is always empty.
    return new DescribeScalingActivitiesResult();
  }

  @Override
  public UpdateAutoScalingGroupResult updateAutoScalingGroup(
      UpdateAutoScalingGroupRequest request) {
    // A missing group makes the lookup throw NoSuchElementException rather than an
    // AmazonAutoScalingException.
    AutoScalingGroup autoScalingGroup = findSingleAutoScalingGroupsByName(
        request.getAutoScalingGroupName());

    // Sizes are applied only as a complete set; the existing instances are then discarded and
    // replaced, e.g. a group with 2 instances updated to desired 3 ends with 3 new random ids,
    // while the old ones stay in the EC2 model.
    if (sizesAreAvailable(request)) {
      autoScalingGroup.setMinSize(request.getMinSize());
      autoScalingGroup.setDesiredCapacity(request.getDesiredCapacity());
      autoScalingGroup.setMaxSize(request.getMaxSize());

      initializeAutoScalingGroupWithDesiredInstances(autoScalingGroup, request.getDesiredCapacity());
    }

    // The launch configuration is updated independently of the sizes, so a request may change
    // either one alone.
    if (request.getLaunchConfigurationName() != null) {
      autoScalingGroup.setLaunchConfigurationName(request.getLaunchConfigurationName());
    }

    return new UpdateAutoScalingGroupResult();
  }

  /**
   * All three sizes must be non-null; a request carrying only some of them leaves the sizes and
   * instances untouched.
   */
  private boolean sizesAreAvailable(UpdateAutoScalingGroupRequest request) {
    return request.getDesiredCapacity() != null &&
        request.getMinSize() != null &&
        request.getMaxSize() != null;
  }

  @Override
  public CreateAutoScalingGroupResult createAutoScalingGroup(CreateAutoScalingGroupRequest request) {
    // Names are not checked, so a second create with the same name adds another group and name
    // lookups then return both.
    awsAutoScalingGroups().add(newAutoScalingGroup(request));

    return new CreateAutoScalingGroupResult();
  }

  @Override
  public DescribePoliciesResult describePolicies(DescribePoliciesRequest request) {
    AwsScalingPolicies awsScalingPolicies = autoScalingState()
        .getScalingPolicies(request.getAutoScalingGroupName());

    return new DescribePoliciesResult()
        .withScalingPolicies(awsScalingPolicies.getPolicies());
  }

  @Override
  public PutScalingPolicyResult putScalingPolicy(PutScalingPolicyRequest request) {
    AwsScalingPolicies awsScalingPolicies = autoScalingState()
        .getScalingPolicies(request.getAutoScalingGroupName());

    // Each request field is copied into a new policy and added to the group's policy collection;
    // no policy ARN is generated, and the result is returned empty.
    awsScalingPolicies
        .addPolicy(new ScalingPolicy()
            .withAutoScalingGroupName(request.getAutoScalingGroupName())
            .withPolicyName(request.getPolicyName())
            .withPolicyType(request.getPolicyType())
            .withCooldown(request.getCooldown())
            .withEstimatedInstanceWarmup(request.getEstimatedInstanceWarmup())
            .withMetricAggregationType(request.getMetricAggregationType())
            .withAdjustmentType(request.getAdjustmentType())
            .withMinAdjustmentMagnitude(request.getMinAdjustmentMagnitude())
            .withMinAdjustmentStep(request.getMinAdjustmentStep())
            .withScalingAdjustment(request.getScalingAdjustment())
            .withStepAdjustments(request.getStepAdjustments()));

    return new PutScalingPolicyResult();
  }

  @Override
  public DeleteAutoScalingGroupResult deleteAutoScalingGroup(DeleteAutoScalingGroupRequest request) {
    // Removing through the iterator avoids ConcurrentModificationException, and every group with
    // the name is deleted; an unknown name is not an error.
    Iterator<AutoScalingGroup> iterator = awsAutoScalingGroups().iterator();
    while (iterator.hasNext()) {
      AutoScalingGroup autoScalingGroup = iterator.next();
      if (autoScalingGroup.getAutoScalingGroupName().equals(request.getAutoScalingGroupName())) {
        iterator.remove();
      }
    }

    return new DeleteAutoScalingGroupResult();
  }

  @Override
  public DescribeAutoScalingInstancesResult describeAutoScalingInstances(
      DescribeAutoScalingInstancesRequest request) {
    // Instances are searched across all groups in the region, and only those whose id was
    // requested are kept; an empty id list therefore returns nothing.
    List<AutoScalingInstanceDetails> instances = autoScalingGroupsStream()
        .map(AutoScalingGroup::getInstances)
        .flatMap(List::stream)
        .filter(i -> request.getInstanceIds().contains(i.getInstanceId()))
        .map(this::toAutoScalingInstanceDetails)
        .collect(Collectors.toList());

    DescribeAutoScalingInstancesResult result = new DescribeAutoScalingInstancesResult();
    result.setAutoScalingInstances(instances);

    return result;
  }

  /**
   * Only the instance id and lifecycle state are carried over; group name and other details are
   * left unset.
   */
  private AutoScalingInstanceDetails toAutoScalingInstanceDetails(Instance i) {
    return new AutoScalingInstanceDetails()
        .withInstanceId(i.getInstanceId())
        .withLifecycleState(i.getLifecycleState());
  }

  /**
   * Reads the group's load balancer names, so those must already be set on the group before this
   * is called.
   */
  private void initializeAutoScalingGroupWithDesiredInstances(AutoScalingGroup autoScalingGroup,
      Integer desiredCapacity) {
    List<Instance> instances = initializeInstances(desiredCapacity,
        autoScalingGroup.getLoadBalancerNames());

    autoScalingGroup.setInstances(instances);
  }

  private AutoScalingGroup newAutoScalingGroup(CreateAutoScalingGroupRequest request) {
    AutoScalingGroup autoScalingGroup = new AutoScalingGroup()
        .withAutoScalingGroupName(request.getAutoScalingGroupName())
        .withMinSize(request.getMinSize())
        .withMaxSize(request.getMaxSize())
        .withDesiredCapacity(request.getDesiredCapacity())
        .withLaunchConfigurationName(request.getLaunchConfigurationName())
        .withDefaultCooldown(request.getDefaultCooldown())
        .withAvailabilityZones(request.getAvailabilityZones())
        .withLoadBalancerNames(request.getLoadBalancerNames())
        .withHealthCheckType(request.getHealthCheckType())
        .withHealthCheckGracePeriod(request.getHealthCheckGracePeriod())
        .withPlacementGroup(request.getPlacementGroup())
        .withVPCZoneIdentifier(request.getVPCZoneIdentifier())
        .withNewInstancesProtectedFromScaleIn(request.isNewInstancesProtectedFromScaleIn())
        .withTags(mapTags(request.getTags()))
        .withTerminationPolicies(request.getTerminationPolicies());

    // Runs after all fields are set because instance creation needs the load balancer names; the
    // request's desired capacity must be non-null, since it is unboxed as the instance count.
    initializeAutoScalingGroupWithDesiredInstances(autoScalingGroup, request.getDesiredCapacity());

    return autoScalingGroup;
  }

  private AutoScalingGroup findSingleAutoScalingGroupsByName(String autoScalingGroupName) {
    // With duplicate names the first stored group wins; an empty match makes next() throw
    // NoSuchElementException.
    return findAutoScalingGroupsByName(Collections.singletonList(autoScalingGroupName))
        .iterator()
        .next();
  }

  private List<AutoScalingGroup> findAutoScalingGroupsByName(List<String> autoScalingGroupNames) {
    if (autoScalingGroupNames.isEmpty()) {
      return autoScalingGroupsStream()
          .collect(Collectors.toList());
    }

    return autoScalingGroupsStream()
        .filter(asg -> byName(asg, autoScalingGroupNames))
        .collect(Collectors.toList());
  }

  private Stream<AutoScalingGroup> autoScalingGroupsStream() {
    return awsAutoScalingGroups().stream();
  }

  private List<AutoScalingGroup> awsAutoScalingGroups() {
    // Returns the live list from the region state, so adds and removes here persist for later
    // calls.
    return autoScalingState().autoScalingGroups;
  }

  private List<String> launchConfigurations() {
    return autoScalingState().launchConfigurations;
  }

  private AutoScalingBuilder.State autoScalingState() {
    // The state is looked up again on every call, so changing the region redirects all later
    // operations.
    return awsRegion()
        .autoScaling().state();
  }

  private AwsRegion awsRegion() {
    return awsCloud.getRegion(region.getName());
  }

  private boolean byName(AutoScalingGroup asg, List<String> autoScalingGroupNames) {
    return autoScalingGroupNames.contains(asg.getAutoScalingGroupName());
  }

  private DescribeAutoScalingGroupsResult describeAutoScalingGroupsResult(
      List<AutoScalingGroup> autoScalingGroups) {
    DescribeAutoScalingGroupsResult result = new DescribeAutoScalingGroupsResult();
    result.setAutoScalingGroups(autoScalingGroups);

    return result;
  }

  private List<TagDescription> mapTags(List<Tag> tags) {
    // The tag's resource id is not copied into the description.
    return tags.stream()
        .map(tag -> new TagDescription()
            .withResourceType(tag.getResourceType())
            .withKey(tag.getKey())
            .withValue(tag.getValue())
            .withPropagateAtLaunch(tag.getPropagateAtLaunch()))
        .collect(Collectors.toList());
  }

  private List<Instance> initializeInstances(Integer count, List<String> loadBalancerNames) {
    // A count of 0 or less yields an empty list, which lets rescale add nothing when the group is
    // already at or above desired capacity.
    return IntStream.range(0, count)
        .mapToObj(i -> {
          // Ids are "i-" followed by 8 random alphanumeric characters, so they differ between
          // runs.
          Instance instance = AutoScalingGroupBuilder
              .toInstance("i-" + RandomStringUtils.randomAlphanumeric(8));

          awsRegion().ec2()
              .withInstance()
              .withInstanceId(instance.getInstanceId());

          // Every new instance is put in service on each load balancer of the group, so balancer
          // state follows group size changes.
          loadBalancerNames.forEach(
              loadBalancerName -> awsRegion().elasticLoadBalancing().state()
                  .getAwsLoadBalancer(loadBalancerName).markInstanceInService(instance.getInstanceId())
          );

          return instance;
        }).collect(Collectors.toList());
  }

  @Override
  public DetachInstancesResult detachInstances(DetachInstancesRequest request) {
    AutoScalingGroup autoScalingGroup = findSingleAutoScalingGroupsByName(
        request.getAutoScalingGroupName()
    );

    // Detaching first and then rescaling means the group is replaced rather than shrunk: with
    // desired 3 and instances a, b, c, detaching b leaves a and c, then one new instance is added.
    detachInstances(autoScalingGroup, request.getInstanceIds());
    rescale(autoScalingGroup);

    return new DetachInstancesResult();
  }

  private void rescale(AutoScalingGroup autoScalingGroup) {
    // The count is desired capacity minus current size, e.g. 3 − 2 = 1 new instance.
    List<Instance> newInstances = initializeInstances(
        autoScalingGroup.getDesiredCapacity() - autoScalingGroup.getInstances().size(),
        autoScalingGroup.getLoadBalancerNames()
    );

    autoScalingGroup.getInstances().addAll(newInstances);
  }

  private void detachInstances(AutoScalingGroup autoScalingGroup, Collection<String> instanceIds) {
    // Ids that are not in the group are ignored, and detached instances remain in the EC2 model.
    List<Instance> instances = autoScalingGroup
        .getInstances()
        .stream()
        .filter(instance -> !instanceIds.contains(instance.getInstanceId()))
        .collect(Collectors.toList());

    autoScalingGroup.setInstances(instances);
  }
}

/*
 * Unit tests for AutoScalingOperations that run it against Mockito mocks of the AutoScaling and
 * CloudWatch clients and of two discovery collaborators. Each test stubs the lookups or client
 * calls it needs, invokes one operation (copy, create, resize, remove, delete, tag, wait or alarm
 * copy), and verifies the exact SDK request objects sent, relying on their value equality. The
 * static group and scaling policies are shared fixtures, and the private helpers at the end build
 * the requests and responses the tests expect. Awaitilities is a real instance, so the waiting
 * tests really poll.
 */
package pl.beltenex.commons.aws.cqrs.operations;

import com.amazonaws.services.autoscaling.AmazonAutoScaling;
import com.amazonaws.services.autoscaling.model.Alarm;
import com.amazonaws.services.autoscaling.model.AmazonAutoScalingException;
import com.amazonaws.services.autoscaling.model.AutoScalingGroup;
import com.amazonaws.services.autoscaling.model.CreateAutoScalingGroupRequest;
import com.amazonaws.services.autoscaling.model.CreateOrUpdateTagsRequest;
import com.amazonaws.services.autoscaling.model.DeleteAutoScalingGroupRequest;
import com.amazonaws.services.autoscaling.model.DeleteAutoScalingGroupResult;
import com.amazonaws.services.autoscaling.model.DeleteTagsRequest;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingGroupsRequest;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingGroupsResult;
import com.amazonaws.services.autoscaling.model.DetachLoadBalancersRequest;
import com.amazonaws.services.autoscaling.model.Instance;
import com.amazonaws.services.autoscaling.model.PutScalingPolicyRequest;
import com.amazonaws.services.autoscaling.model.PutScalingPolicyResult;
import com.amazonaws.services.autoscaling.model.ScalingPolicy;
import com.amazonaws.services.autoscaling.model.SetInstanceProtectionRequest;
import com.amazonaws.services.autoscaling.model.StepAdjustment;
import com.amazonaws.services.autoscaling.model.Tag;
import com.amazonaws.services.autoscaling.model.UpdateAutoScalingGroupRequest;
import com.amazonaws.services.cloudwatch.AmazonCloudWatch;
import com.amazonaws.services.cloudwatch.model.DescribeAlarmsRequest;
import com.amazonaws.services.cloudwatch.model.DescribeAlarmsResult;
import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.cloudwatch.model.MetricAlarm;
import com.amazonaws.services.cloudwatch.model.PutMetricAlarmRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;
import org.mockito.stubbing.OngoingStubbing;

import pl.beltenex.commons.aws.cqrs.discovery.AutoScalingDiscovery;
import pl.beltenex.commons.aws.cqrs.discovery.ClassicLoadBalancingDiscovery;
import pl.beltenex.commons.aws.cqrs.model.AwsAutoScalingGroup;
import pl.beltenex.commons.aws.cqrs.model.AwsInstance;
import pl.beltenex.commons.aws.cqrs.model.AwsScalingPolicies;
import pl.beltenex.commons.aws.cqrs.model.ec2.AwsAutoScalingTag;
import pl.beltenex.commons.aws.cqrs.utils.Awaitilities;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowable;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyZeroInteractions;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class AutoScalingOperationsTest {

  /**
   * Passed to the constructor and stamped on every instance built by prepareAwsInstances.
   */
  private static final String REGION_A = "REGION-A";
  /**
   * The name tests hand to the operations; it differs from the "name" stored inside ASG, so
   * requests are expected to carry this argument, not the fixture's own name.
   */
  private static final String ASG_NAME = "ASG_name";
  /**
   * Fully populated source group for the copy test: launch configuration, cooldown 10, load
   * balancers, health check type, placement group, VPC and termination policy are expected to be
   * carried over, while its sizes 11/13/12, zones, grace period 100, protection flag and tags get
   * replaced.
   */
  private static final AwsAutoScalingGroup ASG = new AwsAutoScalingGroup.Builder()
      .withAutoScalingGroupName("name").withLaunchConfigurationName("lc-name").withMinSize(11)
      .withMaxSize(13).withDesiredCapacity(12).withDefaultCooldown(10)
      .withAvailabilityZones(Arrays.asList("AZ-1", "AZ-2"))
      .withLoadBalancerNames(Arrays.asList("LB-1", "LB-2")).withHealthCheckType("HC-type-1")
      .withHealthCheckGracePeriod(100).withPlacementGroup("PG").withVpcZoneIdentifier("VPC-1")
      .withNewInstancesProtectedFromScaleIn(true).withTags(
          Arrays.asList(new AwsAutoScalingTag("rid", "tk-1", "tk-1", true),
              new AwsAutoScalingTag("rid", "tk-2", "tv-2", true)))
      .withTerminationPolicies(Collections.singletonList("Termination-policy")).build();

  //@formatter:off
  private static final ScalingPolicy SCALING_POLICY_1 = new ScalingPolicy()
      .withAutoScalingGroupName("ASG_name")
      .withPolicyName("Policy 1")
      .withPolicyType("Policy type 1")
      .withCooldown(10)
      .withEstimatedInstanceWarmup(20)
      .withMetricAggregationType("mat")
      .withAdjustmentType("at")
      .withMinAdjustmentMagnitude(10)
      .withMinAdjustmentStep(20)
      .withScalingAdjustment(15)
      .withAlarms(new Alarm().withAlarmName("Scaling Alarm 1"))
      .withStepAdjustments(
          new StepAdjustment()
              .withMetricIntervalLowerBound(2.0)
              .withMetricIntervalUpperBound(3.0)
              .withScalingAdjustment(400),
          new StepAdjustment()
              .withMetricIntervalLowerBound(1.0)
              .withMetricIntervalUpperBound(2.0)
              .withScalingAdjustment(500));

  /**
   * Differs from SCALING_POLICY_1 in name, type, numbers and alarm name, so each put request and
   * each copied alarm can be matched to one policy; the step adjustments are identical in both.
   */
  private static final ScalingPolicy SCALING_POLICY_2 = new ScalingPolicy()
      .withAutoScalingGroupName("ASG_name")
      .withPolicyName("Policy 2")
      .withPolicyType("Policy type 2")
      .withCooldown(30)
      .withEstimatedInstanceWarmup(10)
      .withMetricAggregationType("mat 2")
      .withAdjustmentType("at 2")
      .withMinAdjustmentMagnitude(30)
      .withMinAdjustmentStep(10)
      .withScalingAdjustment(11)
      .withAlarms(new Alarm().withAlarmName("Scaling Alarm 2"))
      .withStepAdjustments(
          new StepAdjustment()
              .withMetricIntervalLowerBound(2.0)
              .withMetricIntervalUpperBound(3.0)
              .withScalingAdjustment(400),
          new StepAdjustment()
              .withMetricIntervalLowerBound(1.0)
              .withMetricIntervalUpperBound(2.0)
              .withScalingAdjustment(500));
  //@formatter:on

  private AutoScalingOperations autoScalingOperations;

  /**
   * Client mock whose calls are checked by comparing whole request objects with equals.
   */
  @Mock
  private AmazonAutoScaling autoScaling;

  /**
   * Read for the source alarms and written for the copied ones in the scaling-policy test.
   */
  @Mock
  private AmazonCloudWatch cloudWatch;

  /**
   * Supplies group, raw group and scaling-policy lookups; unstubbed lookups return null.
   */
  @Mock
  private AutoScalingDiscovery asgDiscovery;

  /**
   * Answers the per-load-balancer in-service checks made while waiting for a size change.
   */
  @Mock
  private ClassicLoadBalancingDiscovery elbDiscovery;

  /**
   * A real object rather than a mock, so the wait loops in removal and resizing run their actual
   * polling.
   */
  private Awaitilities awaitilities = new Awaitilities();

  @Before
  public void setUp() {
    // Rebuilt before each test so no stubbing or state carries between tests; the numeric
    // arguments are passed through unchanged.
    autoScalingOperations = new AutoScalingOperations(REGION_A, autoScaling, cloudWatch,
        asgDiscovery, elbDiscovery, awaitilities, 1000, 1000, 1000, 100);
  }

  /**
   * Copy is expected to merge the source group with new metadata, preferring any field the
   * metadata sets.
   */
  @Test
  public void shouldCopyAndOverride() {
    //given
    String newAsgName = "newASG_name";
    // Sets only name, zones, sizes, grace period, protection and tags; every other field of the
    // expected request therefore has to come from ASG.
    AwsAutoScalingGroup newAsgMeta = new AwsAutoScalingGroup.Builder().
        withAutoScalingGroupName(newAsgName).withAvailabilityZones(Arrays.asList("AZ-3", "AZ-4"))
        .withDesiredCapacity(1).withMinSize(2).withMaxSize(3).withHealthCheckGracePeriod(300)
        .withNewInstancesProtectedFromScaleIn(false).withTags(
            Arrays.asList(new AwsAutoScalingTag("rid", "tk-3", "tv-3", true),
                new AwsAutoScalingTag("rid", "tk-4", "tv-4", true))).build();

    //@formatter:off
    CreateAutoScalingGroupRequest expectedAsgRequest =
        new CreateAutoScalingGroupRequest()
            .withAutoScalingGroupName(newAsgMeta.getAutoScalingGroupName())
            .withMinSize(newAsgMeta.getMinSize())
            .withMaxSize(newAsgMeta.getMaxSize())
            .withDesiredCapacity(newAsgMeta.getDesiredCapacity())
            .withLaunchConfigurationName("lc-name")
            .withDefaultCooldown(10)
            .withAvailabilityZones("AZ-3", "AZ-4")
            .withLoadBalancerNames("LB-1", "LB-2")
            .withHealthCheckType("HC-type-1")
            .withHealthCheckGracePeriod(300)
            .withPlacementGroup("PG")
            .withVPCZoneIdentifier("VPC-1")
            .withNewInstancesProtectedFromScaleIn(false)
            .withTags(
                new Tag().withResourceId("newASG_name").withKey("tk-3").withValue("tv-3")
                    .withPropagateAtLaunch(true).withResourceType("auto-scaling-group"),
                new Tag().withResourceId("newASG_name").withKey("tk-4").withValue("tv-4")
                    .withPropagateAtLaunch(true).withResourceType("auto-scaling-group"))
            .withTerminationPolicies("Termination-policy");

    // What discovery returns for the new name after creation; its sizes of 10 differ from the
    // requested 1/2/3, and the isSameAs check shows copy returns this lookup result rather than
    // anything built from the request.
    AwsAutoScalingGroup actualCopiedASG = new AwsAutoScalingGroup.Builder()
        .withAutoScalingGroupName(newAsgName).withAwsInstances(null).withLoadBalancerNames(null)
        .withDesiredCapacity(10).withMinSize(10).withMaxSize(10).withCreated(null).build();
    //@formatter:on

    when(asgDiscovery.getAutoScalingGroupByName(ASG_NAME)).thenReturn(ASG);
    // Two stubs: the source is looked up by ASG_NAME, the result by the new name.
    when(asgDiscovery.getAutoScalingGroupByName(newAsgName)).thenReturn(actualCopiedASG);

    //when
    AwsAutoScalingGroup copiedASG = autoScalingOperations.copy(ASG_NAME, newAsgMeta);

    //then
    assertThat(copiedASG).isSameAs(actualCopiedASG);
    // The tags' resource id becomes "newASG_name" although the input tags say "rid", and resource
    // type "auto-scaling-group" is added; LB-1 and LB-2 come from the source, since newAsgMeta set
    // none.
    verify(autoScaling).createAutoScalingGroup(expectedAsgRequest);
  }

  /**
   * Flow under test: read the source group's policies, put each on the target, read each policy's
   * alarm from CloudWatch, then write a renamed copy pointing at the target.
   */
  @Test
  public void shouldCopyScalingPoliciesWithAlarms() {
    //given
    String sourceGroupName = "sourceAutoScalingGroup";
    String targetGroupName = "targetAutoScalingGroup";
    // These match the alarm names attached to SCALING_POLICY_1 and SCALING_POLICY_2, which is how
    // the describe requests are keyed.
    String scalingAlarmOne = "Scaling Alarm 1";
    String scalingAlarmTwo = "Scaling Alarm 2";

    // Container the discovery mock hands back; both fixtures go in so two full copy rounds are
    // exercised.
    AwsScalingPolicies awsScalingPolicies = new AwsScalingPolicies();
    awsScalingPolicies.addPolicy(SCALING_POLICY_1);
    awsScalingPolicies.addPolicy(SCALING_POLICY_2);

    // Stubbed only for the source name; the target's policies are never read.
    when(asgDiscovery.getScalingPolicies(sourceGroupName)).thenReturn(awsScalingPolicies);

    // The expected put request has the target group name and no alarms, and its returned ARN is
    // what the copied alarm must use as its action.
    when(autoScaling.putScalingPolicy(scalingPolicyOne(targetGroupName)))
        .thenReturn(scalingPolicyResult("Policy ARN 1"));
    when(autoScaling.putScalingPolicy(scalingPolicyTwo(targetGroupName)))
        .thenReturn(scalingPolicyResult("Policy ARN 2"));

    // Each source alarm carries AutoScalingGroupName=sourceAutoScalingGroup and
    // TopicName=sourceTopicName, which lets the test see which dimension is rewritten.
    when(cloudWatch.describeAlarms(describeAlarmsRequest(scalingAlarmOne))).thenReturn(
        describeAlarmsResult(scalingAlarmOne));
    when(cloudWatch.describeAlarms(describeAlarmsRequest(scalingAlarmTwo))).thenReturn(
        describeAlarmsResult(scalingAlarmTwo));
    //when
    autoScalingOperations.copyScalingPolicies(sourceGroupName, targetGroupName, " NewSuffix");

    //then
    verify(asgDiscovery).getScalingPolicies(sourceGroupName);
    // One put per source policy, each matched by full request equality.
    verify(autoScaling).putScalingPolicy(scalingPolicyOne(targetGroupName));
    verify(autoScaling).putScalingPolicy(scalingPolicyTwo(targetGroupName));
    // One describe per policy alarm, keyed by the alarm name alone.
    verify(cloudWatch).describeAlarms(describeAlarmsRequest(scalingAlarmOne));
    verify(cloudWatch).describeAlarms(describeAlarmsRequest(scalingAlarmTwo));
    // Worked case: "Scaling Alarm 1" plus suffix " NewSuffix" gives "Scaling Alarm 1 NewSuffix",
    // so the suffix is appended as given, leading space included; the group dimension changes to
    // targetAutoScalingGroup, TopicName stays, and the action becomes "Policy ARN 1".
    verify(cloudWatch).putMetricAlarm(putMetricAlarmRequestOne());
    verify(cloudWatch).putMetricAlarm(putMetricAlarmRequestTwo());
  }

  /**
   * Detaching uses the load balancer names of the group fetched from discovery, here LB-1 and
   * LB-2.
   */
  @Test
  public void shouldDetachELB() {
    //given
    when(asgDiscovery.getAutoScalingGroupByName(ASG_NAME)).thenReturn(ASG);
    //@formatter:off
    DetachLoadBalancersRequest expectedRequest =
        new DetachLoadBalancersRequest().withAutoScalingGroupName(ASG_NAME)
            .withLoadBalancerNames(ASG.getLoadBalancerNames());

    // The group comes from the stubbed lookup, while the request is expected to name ASG_NAME.
    autoScalingOperations.detachLoadBalancers(ASG_NAME);
    verify(autoScaling).detachLoadBalancers(expectedRequest);
  }

  /**
   * A group built without load balancer names must cause no AutoScaling client call at all.
   */
  @Test
  public void shouldSkipNoELBToDetach() {
    //given
    AwsAutoScalingGroup asgWithoutELBs = new AwsAutoScalingGroup.Builder().
        withAutoScalingGroupName("name").withLaunchConfigurationName("lc-name").build();

    // Stub for the lookup that detachLoadBalancers makes before deciding whether to call the
    // client.
    when(asgDiscovery.getAutoScalingGroupByName(ASG_NAME)).thenReturn(asgWithoutELBs);

    //when
    autoScalingOperations.detachLoadBalancers(ASG_NAME);

    //then
    verifyZeroInteractions(autoScaling);
  }

  /**
   * setSizes takes min, desired, max in that order: 4, 5, 6 map to min 4, desired 5, max 6.
   */
  @Test
  public void shouldChangeScalingSizes() {
    //given
    //@formatter:off
    UpdateAutoScalingGroupRequest expectedUpdateRequest =
        new UpdateAutoScalingGroupRequest().withAutoScalingGroupName(ASG_NAME).withMinSize(4)
            .withDesiredCapacity(5).withMaxSize(6);

    //when
    autoScalingOperations.setSizes(ASG_NAME, 4, 5, 6);

    //then
    verify(autoScaling).updateAutoScalingGroup(expectedUpdateRequest);
  }

  /**
   * Removal is expected to shrink the group to zero and then delete it without force.
   */
  @Test
  public void shouldRemoveAsg() {
    //given
    UpdateAutoScalingGroupRequest expectedUpdateRequest =
        new UpdateAutoScalingGroupRequest().withAutoScalingGroupName(ASG_NAME).withMinSize(0)
            .withDesiredCapacity(0).withMaxSize(0);
    // Expected delete request carries no ForceDelete flag, unlike deleteForcefully.
    DeleteAutoScalingGroupRequest expectedDeleteRequest =
        new DeleteAutoScalingGroupRequest().withAutoScalingGroupName(ASG_NAME);

    // Describe request the removal is expected to make, keyed by the group name only.
    DescribeAutoScalingGroupsRequest descAsgRequest =
        new DescribeAutoScalingGroupsRequest().withAutoScalingGroupNames(ASG_NAME);

    // First raw lookup shows one instance, then an empty group; Mockito repeats the last stubbed
    // value, so later polls keep seeing no instances.
    when(asgDiscovery.getAutoScalingGroupRaw(ASG_NAME))
        .thenReturn(new AutoScalingGroup().withAutoScalingGroupName(ASG_NAME)
        .withInstances(new Instance()))
        .thenReturn(new AutoScalingGroup().withAutoScalingGroupName(ASG_NAME)
        .withInstances(Collections.emptyList()));
    // Sequence of describe results: first one entry still "Running" beside one "Delete in
    // progress", then only "Delete in progress", which the last stub returns from then on.
    when(autoScaling.describeAutoScalingGroups(descAsgRequest)).thenReturn(
        new DescribeAutoScalingGroupsResult().withAutoScalingGroups(
            new AutoScalingGroup().withStatus("Delete in progress"),
            new AutoScalingGroup().withStatus("Running"))).thenReturn(
        new DescribeAutoScalingGroupsResult().withAutoScalingGroups(
            new AutoScalingGroup().withStatus("Delete in progress")));

    // Finishes only once the stubbed sequences let its waits end, since Awaitilities is real.
    autoScalingOperations.removeAutoScalingGroup(ASG_NAME);

    // Sizes go to zero, with min, desired and max each 0.
    verify(autoScaling).updateAutoScalingGroup(expectedUpdateRequest);
    verify(autoScaling).deleteAutoScalingGroup(expectedDeleteRequest);
  }

  /**
   * Waiting is expected to poll the group until it has the desired instance count and every load
   * balancer reports them in service.
   */
  @Test
  public void shouldWaitForAsgSizeToChange() {
    //given
    String targetAsgName = "TARGET";
    // Target count the stubbed lookups reach only on the third call.
    int desiredCapacity = 4;
    // Kept so its instance list can serve as the exact argument in the in-service stubs.
    AwsAutoScalingGroup validAsgResponse = prepareAsgDataResponse(targetAsgName, desiredCapacity);
    // Lookups return 0 instances, then 3, then 4; from the third call on the same 4-instance group
    // is returned.
    when(asgDiscovery.getAutoScalingGroupByName(targetAsgName)).thenReturn(
        prepareAsgDataResponse(targetAsgName, 0))
        .thenReturn(prepareAsgDataResponse(targetAsgName, desiredCapacity - 1))
        .thenReturn(validAsgResponse);
    // Each load balancer answers false first and then true.
    when(elbDiscovery.areInstancesInService("ELB", validAsgResponse.getAwsInstances())).thenReturn(
        false).thenReturn(true);
    when(elbDiscovery.areInstancesInService("ELB1", validAsgResponse.getAwsInstances()))
        .thenReturn(false).thenReturn(true);
    //when
    autoScalingOperations.waitForAsgToChangeSize(targetAsgName, desiredCapacity);

    //then
    verify(asgDiscovery, times(5)).getAutoScalingGroupByName(targetAsgName);
    // The counts follow from the stubs: lookups 1 and 2 miss the count; lookup 3 checks ELB
    // (false) and stops; lookup 4 sees ELB true, ELB1 false; lookup 5 sees both true. That gives 5
    // lookups, 3 ELB checks and 2 ELB1 checks, so ELB1 is checked only after ELB passes.
    verify(elbDiscovery, times(3))
        .areInstancesInService("ELB", validAsgResponse.getAwsInstances());
    verify(elbDiscovery, times(2))
        .areInstancesInService("ELB1", validAsgResponse.getAwsInstances());
  }

  /**
   * A client failure during creation must reach the caller unchanged, with the same exception type
   * and message.
   */
  @Test
  public void shouldFailToCreateAutoScalingGroup() {
    //given
    when(autoScaling.createAutoScalingGroup(any(CreateAutoScalingGroupRequest.class)))
        .thenThrow(new AmazonAutoScalingException("UnableToCreate"));

    //when
    AwsAutoScalingGroup someTemplate = new AwsAutoScalingGroup.Builder().build();
    // An empty template is enough, because the stub matches any create request.
    Throwable throwable = catchThrowable(() -> autoScalingOperations.create(someTemplate));

    //then
    assertThat(throwable).isExactlyInstanceOf(AmazonAutoScalingException.class)
        .hasMessageContaining("UnableToCreate");
  }

  /**
   * Creation goes through on the mock, but the follow-up lookup yields null; create returns that
   * null rather than throwing.
   */
  @Test
  public void shouldFailWhenUnableToFetchJustCreatedAutoScalingGroup() {
    //given
    String autoScalingGroupName = "test-asg";
    // Explicit null, the same value an unstubbed mock lookup would give.
    when(asgDiscovery.getAutoScalingGroupByName(autoScalingGroupName)).thenReturn(null);

    //when
    AwsAutoScalingGroup someTemplate = new AwsAutoScalingGroup.Builder()
        .withAutoScalingGroupName(autoScalingGroupName).build();
    // The create request is sent to the mock before the lookup returns null.
    AwsAutoScalingGroup autoScalingGroup = autoScalingOperations.create(someTemplate);

    //then
    assertThat(autoScalingGroup).isNull();
  }

  /**
   * A template holding only a name should produce a create request with only that name set.
   */
  @Test
  public void shouldCreateAutoScalingGroup() {
    //given
    AwsAutoScalingGroup someTemplate = new AwsAutoScalingGroup.Builder()
        .withAutoScalingGroupName("ASG_name").build();
    // Returns the template itself, so the assertion below shows the result is the lookup's value.
    when(asgDiscovery.getAutoScalingGroupByName(someTemplate.getAutoScalingGroupName()))
        .thenReturn(someTemplate);

    //when
    AwsAutoScalingGroup autoScalingGroup = autoScalingOperations.create(someTemplate);

    //then
    verify(autoScaling).createAutoScalingGroup(
        new CreateAutoScalingGroupRequest().withAutoScalingGroupName(
            someTemplate.getAutoScalingGroupName()));
    // The result is the group discovery returned after creation.
    assertThat(autoScalingGroup).isEqualTo(someTemplate);
  }

  /**
   * A failing forced delete is rethrown with its original type and message.
   */
  @Test
  public void shouldFailToForcefullyDeleteAutoScalingGroup() {
    //given
    whenForcefulDeleteRequested("ASG_name").thenThrow(
        new AmazonAutoScalingException("UnableToDeleteAutoScalingGroup"));

    //when
    Throwable throwable = catchThrowable(() -> autoScalingOperations.deleteForcefully("ASG_name"));

    //then
    assertThat(throwable).isExactlyInstanceOf(AmazonAutoScalingException.class)
        .hasMessageContaining("UnableToDeleteAutoScalingGroup");
  }

  /**
   * deleteForcefully sends ForceDelete true with no resizing beforehand.
   */
  @Test
  public void shouldForcefullyDeleteAutoScalingGroup() {
    //given
    whenForcefulDeleteRequested("ASG_name").thenReturn(new DeleteAutoScalingGroupResult());

    //when
    autoScalingOperations.deleteForcefully("ASG_name");

    //then
    verify(autoScaling).deleteAutoScalingGroup(
        new DeleteAutoScalingGroupRequest().withAutoScalingGroupName("ASG_name")
            .withForceDelete(true));
  }

  /**
   * Only the name and the given policies are expected in the update request.
   */
  @Test
  public void shouldUpdateTerminationPolicies() {
    //given
    UpdateAutoScalingGroupRequest expectedUpdateRequest =
        new UpdateAutoScalingGroupRequest().withAutoScalingGroupName(ASG_NAME)
            .withTerminationPolicies(Collections.singletonList("Default"));

    //when
    autoScalingOperations.setTerminationPolicies(ASG_NAME, Collections.singletonList("Default"));

    //then
    verify(autoScaling).updateAutoScalingGroup(expectedUpdateRequest);
  }

  /**
   * Tag conversion: the AwsAutoScalingTag fields map to resource id, key, value and propagate
   * flag, and resource type "auto-scaling-group" is added.
   */
  @Test
  public void shouldCreateOrUpdateTag() {
    //given
    AwsAutoScalingTag tag = aTag();

    //when
    autoScalingOperations.createOrUpdateTag(tag);

    //then
    verify(autoScaling).createOrUpdateTags(
        new CreateOrUpdateTagsRequest().withTags(anExpectedTag()));
  }

  /**
   * Several tags go out in one request, in list order.
   */
  @Test
  public void shouldCreateOrUpdateTags() {
    //given
    AwsAutoScalingTag tag1 = aTag();
    // Equal to tag1, so the single request is expected to carry two identical tags with no
    // de-duplication.
    AwsAutoScalingTag tag2 = aTag();

    //when
    autoScalingOperations.createOrUpdateTags(Arrays.asList(tag1, tag2));

    //then
    verify(autoScaling).createOrUpdateTags(
        new CreateOrUpdateTagsRequest().withTags(anExpectedTag(), anExpectedTag()));
  }

  /**
   * Deletion uses the same tag conversion as creation.
   */
  @Test
  public void shouldDeleteTag() {
    //given
    AwsAutoScalingTag tag = aTag();

    //when
    autoScalingOperations.deleteTag(tag);

    //then
    verify(autoScaling).deleteTags(new DeleteTagsRequest().withTags(anExpectedTag()));
  }

  /**
   * Arguments are group name, instance id, protection flag; the request holds that single instance
   * id.
   */
  @Test
  public void shouldSetScaleInProtection() {
    //when
    autoScalingOperations.setScaleInProtection("group-name", "i-1111", true);

    //then
    verify(autoScaling).setInstanceProtection(new SetInstanceProtectionRequest()
        .withInstanceIds("i-1111")
        .withAutoScalingGroupName("group-name")
        .withProtectedFromScaleIn(true));
  }

  /**
   * Constructor order: resource id, key, value, propagate at launch.
   */
  private AwsAutoScalingTag aTag() {
    return new AwsAutoScalingTag("group-name", "some-key", "some-value", false);
  }

  /**
   * Must stay field-for-field in step with aTag, adding only the resource type.
   */
  private Tag anExpectedTag() {
    return new Tag().withResourceId("group-name")
        .withResourceType("auto-scaling-group").withKey("some-key")
        .withValue("some-value").withPropagateAtLaunch(false);
  }

  /**
   * Instance count equals desiredCapacity, and both load balancers "ELB" and "ELB1" are listed so
   * the wait test checks each of them.
   */
  private AwsAutoScalingGroup prepareAsgDataResponse(String name, int desiredCapacity) {
    return new AwsAutoScalingGroup.Builder().withAutoScalingGroupName(name)
        .withAwsInstances(prepareAwsInstances(desiredCapacity))
        .withLoadBalancerNames(Arrays.asList("ELB", "ELB1")).withDesiredCapacity(desiredCapacity)
        .withMinSize(0).withMaxSize(0).withCreated(null).build();
  }

  /**
   * Ids run "DNS0" to "DNS" + (count - 1); a count of 0 gives an empty list, which the wait test
   * uses as its first lookup.
   */
  private List<AwsInstance> prepareAwsInstances(int count) {
    return IntStream.range(0, count).mapToObj(i -> new AwsInstance.Builder()
        .withInstanceId("DNS" + i).withPublicDnsName("DNS 1").withPrivateIpAddress("IP")
        .withPublicIpAddress("PUBLIC-IP").withIamInstanceProfileArn("").withImageId("ami-abc123")
        .withRegion(REGION_A).withState("running").build()).collect(Collectors.toList());
  }

  /**
   * Returns the pending stubbing so each test chooses a result or an exception; it matches only
   * requests with ForceDelete true.
   */
  private OngoingStubbing<DeleteAutoScalingGroupResult> whenForcefulDeleteRequested(
      String autoScalingGroupName) {
    return when(
        autoScaling.deleteAutoScalingGroup(new DeleteAutoScalingGroupRequest().withAutoScalingGroupName(autoScalingGroupName)
            .withForceDelete(true)));
  }

  //@formatter:off
  private PutScalingPolicyRequest scalingPolicyOne(String targetGroupName) {
    // Mirrors SCALING_POLICY_1 field for field, except that the group name is the target and the
    // alarms are left out.
    return new PutScalingPolicyRequest()
        .withAutoScalingGroupName(targetGroupName)
        .withPolicyName("Policy 1")
        .withPolicyType("Policy type 1")
        .withCooldown(10)
        .withEstimatedInstanceWarmup(20)
        .withMetricAggregationType("mat")
        .withAdjustmentType("at")
        .withMinAdjustmentMagnitude(10)
        .withMinAdjustmentStep(20)
        .withScalingAdjustment(15)
        .withStepAdjustments(
            new StepAdjustment()
                .withMetricIntervalLowerBound(2.0)
                .withMetricIntervalUpperBound(3.0)
                .withScalingAdjustment(400),
            new StepAdjustment()
                .withMetricIntervalLowerBound(1.0)
                .withMetricIntervalUpperBound(2.0)
                .withScalingAdjustment(500));
  }

  /**
   * Same mapping as scalingPolicyOne, applied to SCALING_POLICY_2.
   */
  private PutScalingPolicyRequest scalingPolicyTwo(String targetGroupName) {
    return new PutScalingPolicyRequest()
        .withAutoScalingGroupName(targetGroupName)
        .withPolicyName("Policy 2")
        .withPolicyType("Policy type 2")
        .withCooldown(30)
        .withEstimatedInstanceWarmup(10)
        .withMetricAggregationType("mat 2")
        .withAdjustmentType("at 2")
        .withMinAdjustmentMagnitude(30)
        .withMinAdjustmentStep(10)
        .withScalingAdjustment(11)
        .withStepAdjustments(
            new StepAdjustment()
                .withMetricIntervalLowerBound(2.0)
                .withMetricIntervalUpperBound(3.0)
                .withScalingAdjustment(400),
            new StepAdjustment()
                .withMetricIntervalLowerBound(1.0)
                .withMetricIntervalUpperBound(2.0)
                .withScalingAdjustment(500));
  }

  /**
   * Supplies the ARN that the copied alarm must list as its action.
   */
  private PutScalingPolicyResult scalingPolicyResult(String policyARN) {
    return new PutScalingPolicyResult().withPolicyARN(policyARN);
  }

  /**
   * Names a single alarm, matching how the operation is expected to query each policy's alarm.
   */
  private DescribeAlarmsRequest describeAlarmsRequest(String alarmName) {
    return new DescribeAlarmsRequest().withAlarmNames(alarmName);
  }

  /**
   * Source-side alarm whose group dimension names sourceAutoScalingGroup; the copy must rewrite
   * that dimension and keep the others.
   */
  private DescribeAlarmsResult describeAlarmsResult(String alarmName) {
    return new DescribeAlarmsResult().withMetricAlarms(new MetricAlarm()
            .withAlarmName(alarmName)
            .withStatistic("CPUUtilization")
            .withDimensions(
                new Dimension()
                    .withName("AutoScalingGroupName")
                    .withValue("sourceAutoScalingGroup"),
                new Dimension()
                    .withName("TopicName")
                    .withValue("sourceTopicName"))
            .withThreshold(50.0));
  }

  /**
   * Expected copy of alarm 1: suffixed name, action from policy 1's ARN, target group dimension,
   * and statistic, threshold and TopicName unchanged.
   */
  private PutMetricAlarmRequest putMetricAlarmRequestOne() {
    return new PutMetricAlarmRequest()
        .withAlarmName("Scaling Alarm 1 NewSuffix")
        .withAlarmActions("Policy ARN 1")
        .withStatistic("CPUUtilization")
        .withDimensions(
            new Dimension()
                .withName("AutoScalingGroupName")
                .withValue("targetAutoScalingGroup"),
            new Dimension()
                .withName("TopicName")
                .withValue("sourceTopicName"))
        .withThreshold(50.0);
  }

  /**
   * Same as the first alarm's expected copy, but with alarm 2's name and policy 2's ARN.
   */
  private PutMetricAlarmRequest putMetricAlarmRequestTwo() {
    return new PutMetricAlarmRequest()
        .withAlarmName("Scaling Alarm 2 NewSuffix")
        .withAlarmActions("Policy ARN 2")
        .withStatistic("CPUUtilization")
        .withDimensions(
            new Dimension()
                .withName("AutoScalingGroupName")
                .withValue("targetAutoScalingGroup"),
            new Dimension()
                .withName("TopicName")
                .withValue("sourceTopicName"))
        .withThreshold(50.0);
  }
  //@formatter:on
}

/*
 * Exercises the in-memory AWS model through clients typed as the SDK interfaces, all taken from
 * one AwsCloud. Each test makes a call through one client and checks the effect through another
 * client, through a discovery class, or by reading the region's state directly. Regional clients
 * get setRegion before their first call. The IAM and S3 clients are used without it, since their
 * state is held once for the whole cloud.
 */
package pl.beltenex.commons.aws.test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.autoscaling.AmazonAutoScaling;
import com.amazonaws.services.autoscaling.model.CreateAutoScalingGroupRequest;
import com.amazonaws.services.autoscaling.model.CreateLaunchConfigurationRequest;
import com.amazonaws.services.autoscaling.model.Instance;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.CreateSecurityGroupRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.SecurityGroup;
import com.amazonaws.services.elasticloadbalancingv2.AmazonElasticLoadBalancing;
import com.amazonaws.services.elasticloadbalancingv2.model.DeregisterTargetsRequest;
import com.amazonaws.services.elasticloadbalancingv2.model.DescribeTargetHealthRequest;
import com.amazonaws.services.elasticloadbalancingv2.model.RegisterTargetsRequest;
import com.amazonaws.services.elasticloadbalancingv2.model.TargetDescription;
import com.amazonaws.services.elasticloadbalancingv2.model.TargetHealthDescription;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AttachRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.AttachedPolicy;
import com.amazonaws.services.identitymanagement.model.CreateRoleRequest;
import com.amazonaws.services.identitymanagement.model.ListAttachedRolePoliciesRequest;
import com.amazonaws.services.lambda.AWSLambda;
import com.amazonaws.services.lambda.model.UpdateFunctionCodeRequest;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.beltenex.commons.aws.cqrs.discovery.AutoScalingDiscovery;
import pl.beltenex.commons.aws.cqrs.discovery.Ec2Discovery;
import pl.beltenex.commons.aws.cqrs.discovery.LaunchConfigurationDiscovery;
import pl.beltenex.commons.aws.cqrs.model.ec2.AwsLaunchConfiguration;
import pl.beltenex.commons.aws.cqrs.utils.Awaitilities;

public class AwsCloudTest {

    /**
     * Regional state is keyed by this region's name, so tests that read state directly pass
     * REGION.getName() to reach the same AwsRegion that the clients write to.
     */
    private static final Region REGION = Region.getRegion(Regions.US_EAST_1);

    /**
     * JUnit 4 creates a new test instance for each test method, so every test starts from an empty
     * cloud.
     */
    private final AwsCloud cloud = new AwsCloud();

    /**
     * Files made through this rule belong to a single test and are removed after it.
     */
    @Rule
    public final TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void instancesOfNewAutoScalingGroupAreDescribedByEc2() {
        AmazonAutoScaling autoScaling = cloud.autoScalingClient();
        autoScaling.setRegion(REGION);
        AmazonEC2 ec2 = cloud.ec2Client();
        ec2.setRegion(REGION);

        // The test relies on group creation also adding EC2 instances: a desired capacity of 2 is
        // expected to yield two instances that EC2 can describe.
        autoScaling.createAutoScalingGroup(new CreateAutoScalingGroupRequest()
                .withAutoScalingGroupName("web").withDesiredCapacity(2));
        List<String> instanceIds = autoScaling.describeAutoScalingGroups().getAutoScalingGroups().get(0)
                .getInstances().stream().map(Instance::getInstanceId).collect(Collectors.toList());
        // Only the first reservation is read, so all requested instances must come back in it, in
        // the same order as the group lists them.
        List<String> describedIds = ec2.describeInstances(new DescribeInstancesRequest().withInstanceIds(instanceIds))
                .getReservations().get(0).getInstances().stream()
                .map(com.amazonaws.services.ec2.model.Instance::getInstanceId).collect(Collectors.toList());

        assertThat(instanceIds).hasSize(2);
        assertThat(describedIds).containsExactlyElementsOf(instanceIds);
    }

    @Test
    public void discoveredGroupInstancesCarryTheirAutoScalingDetails() {
        AmazonAutoScaling autoScaling = cloud.autoScalingClient();
        autoScaling.setRegion(REGION);
        AmazonEC2 ec2 = cloud.ec2Client();
        ec2.setRegion(REGION);
        // The discovery is built over the same two clients, so it sees the group that autoScaling
        // creates below.
        AutoScalingDiscovery discovery = new AutoScalingDiscovery(autoScaling,
                new Ec2Discovery(REGION.getName(), ec2, autoScaling, new Awaitilities(), 0));

        autoScaling.createAutoScalingGroup(new CreateAutoScalingGroupRequest()
                .withAutoScalingGroupName("web").withDesiredCapacity(2));

        // The lifecycle state is compared by its string name, once for each of the two instances.
        assertThat(discovery.getAutoScalingGroupByName("web").getAwsInstances())
                .extracting(instance -> instance.getAutoScalingDetails().getLifecycleState())
                .containsExactly("InService", "InService");
    }

    @Test
    public void launchConfigurationCreatedThroughTheCloudIsDiscoveredByName() {
        AmazonAutoScaling autoScaling = cloud.autoScalingClient();
        autoScaling.setRegion(REGION);

        autoScaling.createLaunchConfiguration(new CreateLaunchConfigurationRequest()
                .withLaunchConfigurationName("web-lc"));

        // No user data was given at creation, so the discovered configuration is expected to carry
        // null for it.
        assertThat(new LaunchConfigurationDiscovery(autoScaling).getLaunchConfiguration("web-lc"))
                .extracting(AwsLaunchConfiguration::getName, AwsLaunchConfiguration::getUserData)
                .containsExactly("web-lc", null);
    }

    @Test
    public void securityGroupCreatedInKnownVpcIsDescribed() {
        AmazonEC2 ec2 = cloud.ec2Client();
        ec2.setRegion(REGION);
        // The VPC is registered directly in the region's EC2 state before the group is created in
        // it.
        cloud.getRegion(REGION.getName()).ec2().state().vpcs.add("vpc-1");

        ec2.createSecurityGroup(new CreateSecurityGroupRequest().withGroupName("web").withVpcId("vpc-1"));

        // The group id is expected to be derived from the group name, so "web" gives "sg-web".
        assertThat(ec2.describeSecurityGroups().getSecurityGroups())
                .extracting(SecurityGroup::getGroupId, SecurityGroup::getVpcId)
                .containsExactly(tuple("sg-web", "vpc-1"));
    }

    @Test
    public void policyAttachedToCreatedRoleIsListed() {
        AmazonIdentityManagement iam = cloud.iamClient();

        // The role must exist before a policy can be attached to it.
        iam.createRole(new CreateRoleRequest().withRoleName("app"));
        iam.attachRolePolicy(new AttachRolePolicyRequest().withRoleName("app").withPolicyArn("arn:policy"));

        assertThat(iam.listAttachedRolePolicies(new ListAttachedRolePoliciesRequest().withRoleName("app"))
                .getAttachedPolicies()).extracting(AttachedPolicy::getPolicyArn).containsExactly("arn:policy");
    }

    @Test
    public void storedObjectIsReadBack() throws IOException {
        AmazonS3 s3 = cloud.s3Client();

        // This stores content from a stream with explicit metadata.
        s3.putObject("bucket", "key", new ByteArrayInputStream("content".getBytes(StandardCharsets.UTF_8)),
                new ObjectMetadata());

        assertThat(IOUtils.toString(s3.getObject(new GetObjectRequest("bucket", "key")).getObjectContent(),
                StandardCharsets.UTF_8)).isEqualTo("content");
    }

    @Test
    public void filePutWithoutMetadataIsReadBack() throws IOException {
        AmazonS3 s3 = cloud.s3Client();
        File file = temporaryFolder.newFile();
        FileUtils.writeStringToFile(file, "content", StandardCharsets.UTF_8);

        // This stores a file with no metadata, and the object is still expected to be read back.
        s3.putObject(new PutObjectRequest("bucket", "key", file));

        assertThat(IOUtils.toString(s3.getObject(new GetObjectRequest("bucket", "key")).getObjectContent(),
                StandardCharsets.UTF_8)).isEqualTo("content");
    }

    @Test
    public void objectNeverPutIsNotFound() {
        AmazonS3 s3 = cloud.s3Client();

        // A key that was never put is expected to fail with an AmazonS3Exception carrying status
        // 404, not to return null.
        assertThatThrownBy(() -> s3.getObject(new GetObjectRequest("bucket", "missing")))
                .isInstanceOf(AmazonS3Exception.class)
                .extracting(e -> ((AmazonS3Exception) e).getStatusCode()).isEqualTo(404);
    }

    @Test
    public void registeredTargetIsHealthyUntilDeregistered() {
        AmazonElasticLoadBalancing loadBalancing = cloud.applicationLoadBalancingClient();
        loadBalancing.setRegion(REGION);
        TargetDescription target = new TargetDescription().withId("i-1");
        DescribeTargetHealthRequest describe = new DescribeTargetHealthRequest()
                .withTargetGroupArn("arn:tg").withTargets(target);

        // Registering marks the target healthy. Deregistering marks it unused but keeps it
        // described, so state() still finds exactly one description.
        loadBalancing.registerTargets(new RegisterTargetsRequest().withTargetGroupArn("arn:tg").withTargets(target));
        // The state is captured before deregistration, for comparison afterwards.
        String registered = state(loadBalancing.describeTargetHealth(describe).getTargetHealthDescriptions());
        loadBalancing.deregisterTargets(new DeregisterTargetsRequest()
                .withTargetGroupArn("arn:tg").withTargets(target));

        assertThat(registered).isEqualTo("healthy");
        assertThat(state(loadBalancing.describeTargetHealth(describe).getTargetHealthDescriptions()))
                .isEqualTo("unused");
    }

    @Test
    public void updatedFunctionCodeIsStoredInItsRegion() {
        AWSLambda lambda = cloud.lambdaClient();
        lambda.setRegion(REGION);
        ByteBuffer code = ByteBuffer.wrap(new byte[] {1, 2});

        // The update is made through a client set to REGION, so the code is expected under that
        // region only.
        lambda.updateFunctionCode(new UpdateFunctionCodeRequest().withFunctionName("fn").withZipFile(code));

        // The stored buffer is compared with equals, which for ByteBuffer compares the remaining
        // bytes.
        assertThat(cloud.getRegion(REGION.getName()).lambda().state().functions).containsEntry("fn", code);
    }

    private static String state(List<TargetHealthDescription> descriptions) {
        // A missing or duplicated description fails here with a size message, not as an index
        // error on the next line.
        assertThat(descriptions).hasSize(1);
        return descriptions.get(0).getTargetHealth().getState();
    }
}

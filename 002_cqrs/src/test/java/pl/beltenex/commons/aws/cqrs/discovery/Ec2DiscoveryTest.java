/*
 * Unit tests for Ec2Discovery, built by hand in each test because its constructor also takes a
 * region string, an Awaitilities helper and a numeric argument besides the mocked EC2 and Auto
 * Scaling clients. Most tests stub describeInstances, describeAutoScalingInstances and
 * describeSpotInstanceRequests for any request, then check either the exact request sent to EC2 or
 * how the three results are joined per instance. One test feeds sixty ids through an Auto Scaling
 * mock that rejects more than fifty ids per request, so the discovery must split its calls and
 * still return details for every instance in order.
 */
package pl.beltenex.commons.aws.cqrs.discovery;

import com.amazonaws.services.autoscaling.AmazonAutoScaling;
import com.amazonaws.services.autoscaling.model.AmazonAutoScalingException;
import com.amazonaws.services.autoscaling.model.AutoScalingInstanceDetails;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingInstancesRequest;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingInstancesResult;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.DescribeSpotInstanceRequestsResult;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.SpotInstanceRequest;
import com.amazonaws.services.ec2.model.SpotInstanceStatus;
import com.amazonaws.services.ec2.model.Tag;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.assertj.core.api.Assertions;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

import pl.beltenex.commons.aws.cqrs.model.AwsInstance;
import pl.beltenex.commons.aws.cqrs.model.ec2.AwsResourceTag;
import pl.beltenex.commons.aws.cqrs.utils.Awaitilities;

@RunWith(MockitoJUnitRunner.class)
public class Ec2DiscoveryTest {

    @Mock
    private AmazonEC2 amazonEC2;

    @Mock
    private AmazonAutoScaling amazonAutoScaling;

    /**
     * Listing every instance must send an empty DescribeInstancesRequest with no id filter; verify
     * compares the request by equality.
     */
    @Test
    public void shouldReturnAllInstances() {
        //given
        givenDescribeAnyInstances();
        givenDescribeAnyAutoScalingInstances();
        Ec2Discovery ec2Discovery = createEc2Discovery();

        //when
        ec2Discovery.getAllInstances();

        //then
        Mockito.verify(amazonEC2).describeInstances(new DescribeInstancesRequest());
    }

    /**
     * The selected ids must reach EC2 as instance ids in the given order.
     */
    @Test
    public void shouldReturnSelectedInstances() {
        //given
        givenDescribeAnyInstances();
        givenDescribeAnyAutoScalingInstances();
        Ec2Discovery ec2Discovery = createEc2Discovery();

        //when
        ec2Discovery.getInstances(Arrays.asList("i-1", "i-2"));

        //then
        Mockito.verify(amazonEC2).describeInstances(new DescribeInstancesRequest().withInstanceIds("i-1", "i-2"));
    }

    /**
     * The EC2 client is null here, so an empty id list has to return before any EC2 call, or a
     * NullPointerException would fail the test.
     */
    @Test
    public void shouldNotReturnAnyInstanceWhenNotGivenAnyId() {
        //given
        Ec2Discovery ec2Discovery = new Ec2Discovery("mars-north-1", null, amazonAutoScaling, new Awaitilities(), 10L);

        //when
        List<AwsInstance> instances = ec2Discovery.getInstances(Collections.emptyList());

        //then
        Assertions.assertThat(instances).isEmpty();
    }

    /**
     * No reservations come back for the id, and the name tag lookup must still return an empty
     * string, not null or an exception.
     */
    @Test
    public void shouldReturnEmptyInstanceName() {
        //given
        givenDescribeAnyInstances();
        Ec2Discovery ec2Discovery = createEc2Discovery();

        //when
        String instanceNameTag = ec2Discovery.retrieveInstanceNameTag("i-11111111");

        //then
        Assertions.assertThat(instanceNameTag).isEmpty();
    }

    /**
     * Both instances are spot instances with request ids sir-1 and sir-2; each must be joined with
     * the Auto Scaling details and spot request of the same instance, e.g. i-1 with lc-1, az-1 and
     * sir-1, while contains tolerates extra elements.
     */
    @Test
    public void shouldGetInstancesWithInformationFromAutoScalingGroup() {
        //given
        givenEc2WithTwoInstances();
        givenAutoScalingWithTwoInstances();
        givenSpotRequestsWithTwoInstances();
        Ec2Discovery ec2Discovery = createEc2Discovery();

        //when
        List<AwsInstance> instances = ec2Discovery.getInstances(Arrays.asList("i-1", "i-2"));

        //then
        Assertions.assertThat(instances).extracting(AwsInstance::getInstanceId,
                instance -> instance.getAutoScalingDetails().getLaunchConfigurationName(),
                instance -> instance.getAutoScalingDetails().getAvailabilityZone(),
                instance -> instance.getSpotRequestDetails().getRequestId()).contains(
                Assertions.tuple("i-1", "lc-1", "az-1", "sir-1"),
                Assertions.tuple("i-2", "lc-2", "az-2", "sir-2")
        );
    }

    /**
     * Like AWS, the Auto Scaling mock refuses a request with more than 50 instance ids.
     */
    @Test
    public void shouldAskAutoScalingForAtMostFiftyInstancesPerRequest() {
        //given
        List<String> ids = IntStream.range(0, 60).mapToObj(i -> "i-" + i).collect(Collectors.toList());
        // All sixty instances come back on one EC2 page; a split such as one request of 50 ids and
        // one of 10 keeps every Auto Scaling call within the limit and lets
        // containsExactlyElementsOf see i-0 to i-59 in order.
        givenEc2WithInstances(ids);
        givenAutoScalingTakingAtMostFiftyIds();
        Ec2Discovery ec2Discovery = createEc2Discovery();

        //when
        List<AwsInstance> instances = ec2Discovery.getAllInstances();

        //then
        Assertions.assertThat(instances).extracting(instance -> instance.getAutoScalingDetails().getInstanceId())
                .containsExactlyElementsOf(ids);
    }

    /**
     * EC2 tags must become AwsResourceTag key and value pairs; the stub answers any request, so
     * the id asked for need not equal the stubbed one.
     */
    @Test
    public void shouldGetInstancesWithAssociatedTags() {
        //given
        givenInstanceWithTags("id-123456", new Tag("john", "doe"), new Tag("jan", "kowalski"));
        givenDescribeAnyAutoScalingInstances();
        Ec2Discovery ec2Discovery = createEc2Discovery();

        //when
        AwsInstance instance = ec2Discovery.getInstance("id-12345");

        //then
        Assertions.assertThat(instance.getTags()).containsOnly(
                AwsResourceTag.create("john", "doe"),
                AwsResourceTag.create("jan", "kowalski")
        );
    }

    /**
     * Shared construction with both mocks and the same region, helper and numeric argument as the
     * test with the null client.
     */
    private Ec2Discovery createEc2Discovery() {
        return new Ec2Discovery("mars-north-1", amazonEC2, amazonAutoScaling, new Awaitilities(), 10L);
    }

    /**
     * One reservation holding two spot instances, each linked to its spot request id, returned for
     * any describeInstances request.
     */
    private void givenEc2WithTwoInstances() {
        DescribeInstancesResult result = new DescribeInstancesResult();
        Reservation reservation = new Reservation();
        reservation.setInstances(Arrays.asList(
                new Instance().withInstanceId("i-1").withInstanceLifecycle("spot").withSpotInstanceRequestId("sir-1"),
                new Instance().withInstanceId("i-2").withInstanceLifecycle("spot").withSpotInstanceRequestId("sir-2")
        ));
        result.setReservations(Collections.singletonList(reservation));
        Mockito.when(amazonEC2.describeInstances(ArgumentMatchers.any())).thenReturn(result);
    }

    /**
     * Details keyed by instance id, carrying the launch configuration and availability zone that
     * the join test reads back.
     */
    private void givenAutoScalingWithTwoInstances() {
        DescribeAutoScalingInstancesResult result = new DescribeAutoScalingInstancesResult();
        result.setAutoScalingInstances(Arrays.asList(
                new AutoScalingInstanceDetails().withInstanceId("i-1").withLaunchConfigurationName("lc-1").withAvailabilityZone("az-1"),
                new AutoScalingInstanceDetails().withInstanceId("i-2").withLaunchConfigurationName("lc-2").withAvailabilityZone("az-2")
        ));
        Mockito.when(amazonAutoScaling.describeAutoScalingInstances(ArgumentMatchers.any())).thenReturn(result);
    }

    /**
     * Spot requests carry both instance id and request id; their status codes differ,
     * pending-fulfillment for i-1 and fulfilled for i-2, yet the join test expects both attached.
     */
    private void givenSpotRequestsWithTwoInstances() {
        DescribeSpotInstanceRequestsResult result = new DescribeSpotInstanceRequestsResult().withSpotInstanceRequests(
                new SpotInstanceRequest().withInstanceId("i-1").withSpotInstanceRequestId("sir-1")
                        .withStatus(new SpotInstanceStatus().withUpdateTime(new Date()).withCode("pending-fulfillment")),
                new SpotInstanceRequest().withInstanceId("i-2").withSpotInstanceRequestId("sir-2")
                        .withStatus(new SpotInstanceStatus().withUpdateTime(new Date()).withCode("fulfilled"))
        );
        Mockito.when(amazonEC2.describeSpotInstanceRequests(ArgumentMatchers.any())).thenReturn(result);
    }

    /**
     * A single reservation with one bare instance per id, kept in list order.
     */
    private void givenEc2WithInstances(List<String> ids) {
        Mockito.when(amazonEC2.describeInstances(ArgumentMatchers.any())).thenReturn(new DescribeInstancesResult()
                .withReservations(new Reservation().withInstances(ids.stream()
                        .map(id -> new Instance().withInstanceId(id)).collect(Collectors.toList()))));
    }

    /**
     * Each requested instance gets details carrying its id.
     */
    private void givenAutoScalingTakingAtMostFiftyIds() {
        // Answers from the actual request, so each batch gets back exactly the ids it asked for; a
        // request with 51 or more ids throws an AmazonAutoScalingException instead.
        Mockito.when(amazonAutoScaling.describeAutoScalingInstances(ArgumentMatchers.any())).thenAnswer(invocation -> {
            List<String> ids = invocation.<DescribeAutoScalingInstancesRequest>getArgument(0).getInstanceIds();
            if (ids.size() > 50) {
                throw new AmazonAutoScalingException("ValidationError");
            }
            return new DescribeAutoScalingInstancesResult().withAutoScalingInstances(ids.stream()
                    .map(id -> new AutoScalingInstanceDetails().withInstanceId(id)).collect(Collectors.toList()));
        });
    }

    /**
     * Only the id and tags are set on the instance; every other field stays unset.
     */
    private void givenInstanceWithTags(String id, Tag... tags) {
        Mockito.when(amazonEC2.describeInstances(ArgumentMatchers.any())).thenReturn(new DescribeInstancesResult().withReservations(
                new Reservation().withInstances(
                        new Instance().withInstanceId(id).withTags(tags)
                )
        ));
    }

    /**
     * An empty result with no reservations, for tests that only verify the request or expect
     * nothing to be found.
     */
    private void givenDescribeAnyInstances() {
        Mockito.when(amazonEC2.describeInstances(ArgumentMatchers.any())).thenReturn(new DescribeInstancesResult());
    }

    /**
     * An empty Auto Scaling answer, so no Auto Scaling details come back for any id.
     */
    private void givenDescribeAnyAutoScalingInstances() {
        Mockito.when(amazonAutoScaling.describeAutoScalingInstances(ArgumentMatchers.any())).thenReturn(new DescribeAutoScalingInstancesResult());
    }

}

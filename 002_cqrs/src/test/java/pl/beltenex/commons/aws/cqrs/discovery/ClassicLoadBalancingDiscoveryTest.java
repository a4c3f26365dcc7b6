/*
 * Unit tests for ClassicLoadBalancingDiscovery against a mocked Classic Elastic Load Balancing
 * client that MockitoJUnitRunner injects. The existence tests stub describeLoadBalancers for a
 * request naming test-elb and vary only whether the result lists a description. The health tests
 * stub describeInstanceHealth for one exact request on instances i-1 and i-2, report the same
 * state for both, and check the id-based and AwsInstance-based calls alike.
 */
package pl.beltenex.commons.aws.cqrs.discovery;

import com.amazonaws.services.elasticloadbalancing.AmazonElasticLoadBalancing;
import com.amazonaws.services.elasticloadbalancing.model.DescribeInstanceHealthRequest;
import com.amazonaws.services.elasticloadbalancing.model.DescribeInstanceHealthResult;
import com.amazonaws.services.elasticloadbalancing.model.DescribeLoadBalancersRequest;
import com.amazonaws.services.elasticloadbalancing.model.DescribeLoadBalancersResult;
import com.amazonaws.services.elasticloadbalancing.model.Instance;
import com.amazonaws.services.elasticloadbalancing.model.InstanceState;
import com.amazonaws.services.elasticloadbalancing.model.LoadBalancerDescription;

import java.util.Arrays;

import org.assertj.core.api.Assertions;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.BDDMockito;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;
import org.mockito.stubbing.OngoingStubbing;

import pl.beltenex.commons.aws.cqrs.model.AwsInstance;

@RunWith(MockitoJUnitRunner.class)
public class ClassicLoadBalancingDiscoveryTest {

    private final String loadBalancerName = "test-elb";
    @Mock
    private AmazonElasticLoadBalancing amazonElasticLoadBalancing;
    @InjectMocks
    private ClassicLoadBalancingDiscovery discovery;

    /**
     * A result with no load balancer descriptions must read as a missing load balancer.
     */
    @Test
    public void shouldReportNonExistingLoadBalancer() {
        //given
        whenDescribeLoadBalancersRequested().thenReturn(someResult());
        //when
        boolean result = discovery.hasLoadBalancer(loadBalancerName);
        //then
        Assertions.assertThat(result).isFalse();
    }

    /**
     * One description, with every field left empty, is enough for the answer to be true.
     */
    @Test
    public void shouldReportExistingLoadBalancer() {
        //given
        whenDescribeLoadBalancersRequested().thenReturn(someResult().withLoadBalancerDescriptions(someDescription()));
        //when
        boolean result = discovery.hasLoadBalancer(loadBalancerName);
        //then
        Assertions.assertThat(result).isTrue();
    }

    @Test
    public void shouldCheckIfInstanceIdsAreInService() {
        //given
        givenTwoInstances("InService");
        //when
        boolean inService = discovery.areInstanceIdsInService(loadBalancerName, Arrays.asList("i-1", "i-2"));
        //then
        Assert.assertTrue(inService);
    }

    /**
     * Same stub as the id test, so the AwsInstance list must turn into ids i-1 then i-2 to match
     * the stubbed request.
     */
    @Test
    public void shouldCheckIfInstancesAreInService() {
        //given
        givenTwoInstances("InService");
        //when
        boolean inService = discovery.areInstancesInService(loadBalancerName, Arrays.asList(new AwsInstance.Builder().withInstanceId("i-1").build(), new AwsInstance.Builder().withInstanceId("i-2").build()));
        //then
        Assert.assertTrue(inService);
    }

    /**
     * Both instances report OutOfService, which must make the out-of-service check true.
     */
    @Test
    public void shouldCheckIfInstancesAreOutOfService() {
        //given
        givenTwoInstances("OutOfService");
        //when
        boolean outOfService = discovery.areInstancesOutOfService(loadBalancerName, Arrays.asList(new AwsInstance.Builder().withInstanceId("i-1").build(), new AwsInstance.Builder().withInstanceId("i-2").build()));
        //then
        Assert.assertTrue(outOfService);
    }

    /**
     * The request is matched by equality, so the tested code has to name this load balancer and
     * list exactly i-1 then i-2; another order or an extra instance gets the mock's default null.
     */
    private void givenTwoInstances(String state) {
        DescribeInstanceHealthRequest request = new DescribeInstanceHealthRequest(loadBalancerName)
                .withInstances(new Instance("i-1"), new Instance("i-2"));
        DescribeInstanceHealthResult result = new DescribeInstanceHealthResult().withInstanceStates(instanceState("i-1", state), instanceState("i-2", state));
        BDDMockito.given(amazonElasticLoadBalancing.describeInstanceHealth(request)).willReturn(result);
    }

    private InstanceState instanceState(String instanceId, String state) {
        return new InstanceState().withInstanceId(instanceId).withState(state);
    }

    /**
     * Matches only a request that lists the single name test-elb.
     */
    private OngoingStubbing<DescribeLoadBalancersResult> whenDescribeLoadBalancersRequested() {
        return Mockito.when(amazonElasticLoadBalancing.describeLoadBalancers(new DescribeLoadBalancersRequest().withLoadBalancerNames(loadBalancerName)));
    }

    /**
     * A result with no descriptions at all, which the existence tests extend as needed.
     */
    private DescribeLoadBalancersResult someResult() {
        return new DescribeLoadBalancersResult();
    }

    private LoadBalancerDescription someDescription() {
        return new LoadBalancerDescription();
    }

}

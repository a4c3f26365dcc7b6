/*
 * Tests ClassicLoadBalancingOperations against a mocked classic load-balancing client that Mockito
 * injects. It covers creation, deletion and health-check configuration, each on success and when
 * the client throws AmazonElasticLoadBalancingException. In the failure cases catchThrowable and
 * isExactlyInstanceOf require the exception to reach the caller unwrapped, with its message
 * intact. Shared fixtures give two LoadBalancerParameters that differ only in the internal flag,
 * plus a Pair linking model health-check parameters to the SDK HealthCheck they must become.
 * Checks rely on SDK request equality, so each expected request is rebuilt field by field.
 */
package pl.beltenex.commons.aws.cqrs.operations;

import com.amazonaws.services.elasticloadbalancing.AmazonElasticLoadBalancing;
import com.amazonaws.services.elasticloadbalancing.model.AmazonElasticLoadBalancingException;
import com.amazonaws.services.elasticloadbalancing.model.ConfigureHealthCheckRequest;
import com.amazonaws.services.elasticloadbalancing.model.ConfigureHealthCheckResult;
import com.amazonaws.services.elasticloadbalancing.model.CreateLoadBalancerRequest;
import com.amazonaws.services.elasticloadbalancing.model.CreateLoadBalancerResult;
import com.amazonaws.services.elasticloadbalancing.model.DeleteLoadBalancerRequest;
import com.amazonaws.services.elasticloadbalancing.model.DeleteLoadBalancerResult;
import com.amazonaws.services.elasticloadbalancing.model.HealthCheck;
import com.amazonaws.services.elasticloadbalancing.model.Listener;
import com.amazonaws.services.elasticloadbalancing.model.Tag;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.assertj.core.api.Assertions;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;
import org.mockito.stubbing.OngoingStubbing;

import pl.beltenex.commons.aws.cqrs.model.ec2.AwsElasticLoadBalancer;
import pl.beltenex.commons.aws.cqrs.model.ec2.AwsLoadBalancerHealthCheckParameters;
import pl.beltenex.commons.aws.cqrs.model.ec2.AwsLoadBalancerListener;
import pl.beltenex.commons.aws.cqrs.model.ec2.LoadBalancerParameters;

import static org.apache.commons.lang3.StringUtils.equalsIgnoreCase;
import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class ClassicLoadBalancingOperationsTest {

    private final String name = "test-elb";
    /**
     * The SDK form of the single model listener below (protocol, load-balancer port, instance
     * port), which must appear in the create request.
     */
    private final List<Listener> listeners = Collections.singletonList(new Listener("HTTP", 80, 80));
    /**
     * Model listener that the operation must turn into the listener above for the verified request
     * to be equal.
     */
    private final List<AwsLoadBalancerListener> awsLoadBalancerListeners =
            Collections.singletonList(new AwsLoadBalancerListener("HTTP", 80, 80, null));
    private final List<String> subnets = Arrays.asList("subnet-01234567", "subnet-12345678");
    private final List<String> securityGroups = Arrays.asList("sg-23456789", "sg-34567890");

    /**
     * Public variant: internal is false, so the request is expected to have no scheme.
     */
    private final LoadBalancerParameters publicLoadBalancerParameters =
            preconfiguredLoadBalancerParametersBuilder()
            .withInternal(false)
            .build();

    /**
     * Private variant: internal is true, so the request is expected to have the "internal" scheme.
     */
    private final LoadBalancerParameters privateLoadBalancerParameters =
            preconfiguredLoadBalancerParametersBuilder()
            .withInternal(true)
            .build();

    /**
     * The key is the input passed to the operation, and the value is the HealthCheck expected
     * inside the verified request.
     */
    private final Pair<AwsLoadBalancerHealthCheckParameters, HealthCheck> healthCheckMapping = prepareHealthCheckMapping();

    @Mock
    private AmazonElasticLoadBalancing amazonElasticLoadBalancing;

    /**
     * Mockito builds this instance and supplies the mocked client to it before each test.
     */
    @InjectMocks
    private ClassicLoadBalancingOperations operations;

    @Test
    public void shouldNotReturnLoadBalancerWhenExceptionThrownDuringCreation() {
        givenExceptionThrownDuringLoadBalancerCreation(new AmazonElasticLoadBalancingException("UnableToCreate"));

        Throwable throwable = Assertions.catchThrowable(() -> operations.createLoadBalancer(publicLoadBalancerParameters));

        assertThat(throwable).isExactlyInstanceOf(AmazonElasticLoadBalancingException.class)
                .hasMessageContaining("UnableToCreate");
    }

    @Test
    public void shouldAttemptToCreatePublicLoadBalancerWhenIsPrivateParameterIsFalse() {
        givenLoadBalancerCreationRequested();

        operations.createLoadBalancer(publicLoadBalancerParameters);

        assertPublicLoadBalancerRequested();
    }

    @Test
    public void shouldAttemptToCreatePrivateLoadBalancerWhenIsPrivateParameterIsTrue() {
        givenLoadBalancerCreationRequested();

        operations.createLoadBalancer(privateLoadBalancerParameters);

        assertPrivateLoadBalancerRequested();
    }

    /**
     * With no stub, the mock returns null from createLoadBalancer. The test passes only if the
     * returned load balancer is built from the parameters' name without reading the client's
     * result.
     */
    @Test
    public void shouldReturnCreatedLoadBalancerWhenSuccessful() {
        AwsElasticLoadBalancer loadBalancer =
                operations.createLoadBalancer(publicLoadBalancerParameters);

        assertThat(loadBalancer).isEqualTo(new AwsElasticLoadBalancer("test-elb"));
        // Matches on the name alone and ignores case; plain verify also requires exactly one call.
        verify(amazonElasticLoadBalancing).createLoadBalancer(
                argThat(e -> equalsIgnoreCase(e.getLoadBalancerName(), "test-elb")));
    }

    @Test
    public void shouldFailDeletingLoadBalancer() {
        // Stubs only a request equal to one built from this name, so the throw happens only if the
        // operation passes the name through unchanged.
        whenDeleteLoadBalancerRequested("test-elb")
                .thenThrow(new AmazonElasticLoadBalancingException("UnableToDeleteLoadBalancer"));

        Throwable throwable = Assertions.catchThrowable(() -> operations.deleteLoadBalancer("test-elb"));

        assertThat(throwable).isExactlyInstanceOf(AmazonElasticLoadBalancingException.class)
                .hasMessageContaining("UnableToDeleteLoadBalancer");
    }

    @Test
    public void shouldDeleteLoadBalancer() {
        // With no stub, the mock returns null, and only the outgoing request is checked.
        operations.deleteLoadBalancer("test-elb");

        verify(amazonElasticLoadBalancing).deleteLoadBalancer(new DeleteLoadBalancerRequest("test-elb"));
    }

    @Test
    public void shouldFailConfiguringHealthCheck() {
        givenExceptionThrownDuringHealthCheckConfiguration(new AmazonElasticLoadBalancingException("UnableToConfigureHealthCheck"));

        Throwable throwable = Assertions.catchThrowable(()
                -> operations.configureHealthCheckForLoadBalancer("test-elb", healthCheckMapping.getKey()));

        assertThat(throwable).isExactlyInstanceOf(AmazonElasticLoadBalancingException.class)
                .hasMessageContaining("UnableToConfigureHealthCheck");
    }

    @Test
    public void shouldConfigureHealthCheck() {
        operations.configureHealthCheckForLoadBalancer("test-elb", healthCheckMapping.getKey());

        // Equality of the whole request checks that every health-check field was copied from the
        // model parameters.
        verify(amazonElasticLoadBalancing).configureHealthCheck(new ConfigureHealthCheckRequest("test-elb", healthCheckMapping.getValue()));
    }

    private void givenExceptionThrownDuringLoadBalancerCreation(Exception e) {
        doThrow(e).when(amazonElasticLoadBalancing).createLoadBalancer(any());
    }

    private void givenLoadBalancerCreationRequested() {
        when(amazonElasticLoadBalancing.createLoadBalancer(any()))
                .thenReturn(new CreateLoadBalancerResult());
    }

    private void assertPublicLoadBalancerRequested() {
        // A public balancer is expected to leave the scheme unset, so a null scheme is part of the
        // equality check.
        assertRequestedWithScheme(null);
    }

    private void assertPrivateLoadBalancerRequested() {
        assertRequestedWithScheme("internal");
    }

    private void assertRequestedWithScheme(String scheme) {
        // The request must also carry a single Name tag equal to the balancer name. Equality
        // compares the subnet, security-group and listener lists in order, so their order must be
        // preserved.
        verify(amazonElasticLoadBalancing, times(1)).createLoadBalancer(
                new CreateLoadBalancerRequest()
                        .withLoadBalancerName("test-elb")
                        .withListeners(listeners)
                        .withSubnets(subnets)
                        .withSecurityGroups(securityGroups)
                        .withScheme(scheme)
                        .withTags(new Tag().withKey("Name").withValue("test-elb"))
        );
    }

    /**
     * Returns the ongoing stubbing so the caller chooses the outcome, such as thenThrow.
     */
    private OngoingStubbing<DeleteLoadBalancerResult> whenDeleteLoadBalancerRequested(String loadBalancerName) {
        return when(amazonElasticLoadBalancing.deleteLoadBalancer(new DeleteLoadBalancerRequest(loadBalancerName)));
    }

    private void givenExceptionThrownDuringHealthCheckConfiguration(Exception e) {
        doThrow(e).when(amazonElasticLoadBalancing).configureHealthCheck(any());
    }

    private void givenSuccessfulHealthCheckConfiguration() {
        when(amazonElasticLoadBalancing.configureHealthCheck(any()))
                .thenReturn(new ConfigureHealthCheckResult());
    }

    /**
     * Leaves the internal flag unset so that each fixture sets it explicitly.
     */
    private LoadBalancerParameters.Builder preconfiguredLoadBalancerParametersBuilder() {
        return LoadBalancerParameters.builder()
                .withName("test-elb")
                .withListeners(awsLoadBalancerListeners)
                .withSubnets(subnets)
                .withSecurityGroups(securityGroups);
    }

    /**
     * The same five values go into both objects, so the Pair states a one-to-one mapping: target
     * "HTTP:80/", timeout 5, interval 30, unhealthy threshold 1 and healthy threshold 2 must each
     * land in the matching HealthCheck field.
     */
    private Pair<AwsLoadBalancerHealthCheckParameters, HealthCheck> prepareHealthCheckMapping() {
        String target = "HTTP:80/";
        int timeout = 5;
        int interval = 30;
        int unhealthyThreshold = 1;
        int healthyThreshold = 2;

        HealthCheck healthCheck = new HealthCheck()
                .withTarget(target)
                .withTimeout(timeout)
                .withInterval(interval)
                .withUnhealthyThreshold(unhealthyThreshold)
                .withHealthyThreshold(healthyThreshold);

        AwsLoadBalancerHealthCheckParameters parameters = AwsLoadBalancerHealthCheckParameters.builder()
                .withTarget(target)
                .withTimeout(timeout)
                .withInterval(interval)
                .withUnhealthyThreshold(unhealthyThreshold)
                .withHealthyThreshold(healthyThreshold)
                .build();

        return Pair.of(parameters, healthCheck);
    }
}

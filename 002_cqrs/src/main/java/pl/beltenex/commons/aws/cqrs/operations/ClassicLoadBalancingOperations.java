/*
 * Creates, configures and deletes classic Elastic Load Balancing load balancers by turning this
 * library's parameter objects into SDK requests. createLoadBalancer maps listeners, subnets and
 * security groups. configureHealthCheckForLoadBalancer sets the health check on a balancer
 * identified by its name.
 */
package pl.beltenex.commons.aws.cqrs.operations;

import com.amazonaws.services.elasticloadbalancing.AmazonElasticLoadBalancing;
import com.amazonaws.services.elasticloadbalancing.model.ConfigureHealthCheckRequest;
import com.amazonaws.services.elasticloadbalancing.model.CreateLoadBalancerRequest;
import com.amazonaws.services.elasticloadbalancing.model.DeleteLoadBalancerRequest;
import com.amazonaws.services.elasticloadbalancing.model.HealthCheck;
import com.amazonaws.services.elasticloadbalancing.model.Listener;
import com.amazonaws.services.elasticloadbalancing.model.Tag;

import java.util.stream.Collectors;

import pl.beltenex.commons.aws.cqrs.model.ec2.AwsElasticLoadBalancer;
import pl.beltenex.commons.aws.cqrs.model.ec2.AwsLoadBalancerHealthCheckParameters;
import pl.beltenex.commons.aws.cqrs.model.ec2.LoadBalancerParameters;

public class ClassicLoadBalancingOperations {

    private final AmazonElasticLoadBalancing amazonElasticLoadBalancing;

    public ClassicLoadBalancingOperations(AmazonElasticLoadBalancing amazonElasticLoadBalancing) {
        this.amazonElasticLoadBalancing = amazonElasticLoadBalancing;
    }

    public AwsElasticLoadBalancer createLoadBalancer(LoadBalancerParameters parameters) {
        // Each listener is converted along with its certificate id, which is null for listeners
        // that have none. The scheme is set to internal only for internal balancers; otherwise it
        // is left unset. A Name tag repeats the balancer name.
        amazonElasticLoadBalancing.createLoadBalancer(new CreateLoadBalancerRequest()
                .withLoadBalancerName(parameters.getName())
                .withListeners(parameters.getListeners().stream()
                        .map(listener -> new Listener(listener.getProtocol(), listener.getLoadBalancerPort(), listener.getInstancePort())
                                .withSSLCertificateId(listener.getSslCertificateId()))
                        .collect(Collectors.toList()))
                .withSubnets(parameters.getSubnets())
                .withSecurityGroups(parameters.getSecurityGroups())
                .withScheme(parameters.isInternal() ? "internal" : null)
                .withTags(new Tag().withKey("Name").withValue(parameters.getName())));
        // The result carries only the name; nothing is read from the SDK response.
        return new AwsElasticLoadBalancer(parameters.getName());
    }

    public void deleteLoadBalancer(String name) {
        // The balancer is identified by name alone.
        amazonElasticLoadBalancing.deleteLoadBalancer(new DeleteLoadBalancerRequest(name));
    }

    public void configureHealthCheckForLoadBalancer(String name, AwsLoadBalancerHealthCheckParameters parameters) {
        // All five values are copied as given, and the request targets the balancer by name.
        amazonElasticLoadBalancing.configureHealthCheck(new ConfigureHealthCheckRequest(name, new HealthCheck()
                .withTarget(parameters.getTarget())
                .withTimeout(parameters.getTimeout())
                .withInterval(parameters.getInterval())
                .withUnhealthyThreshold(parameters.getUnhealthyThreshold())
                .withHealthyThreshold(parameters.getHealthyThreshold())));
    }
}

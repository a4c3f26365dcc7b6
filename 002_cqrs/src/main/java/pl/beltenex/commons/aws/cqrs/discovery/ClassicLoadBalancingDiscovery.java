/*
 * Answers questions about classic Elastic Load Balancing: whether a load balancer exists, and
 * whether a set of instances all report one health state. The three state checks share allInState.
 * It asks describeInstanceHealth about the listed instances and requires every returned state to
 * equal the wanted one.
 */
package pl.beltenex.commons.aws.cqrs.discovery;

import com.amazonaws.services.elasticloadbalancing.AmazonElasticLoadBalancing;
import com.amazonaws.services.elasticloadbalancing.model.DescribeInstanceHealthRequest;
import com.amazonaws.services.elasticloadbalancing.model.DescribeLoadBalancersRequest;
import com.amazonaws.services.elasticloadbalancing.model.Instance;
import com.amazonaws.services.elasticloadbalancing.model.LoadBalancerNotFoundException;

import java.util.List;
import java.util.stream.Collectors;

import pl.beltenex.commons.aws.cqrs.model.AwsInstance;

public class ClassicLoadBalancingDiscovery {

    private final AmazonElasticLoadBalancing amazonElasticLoadBalancing;

    public ClassicLoadBalancingDiscovery(AmazonElasticLoadBalancing amazonElasticLoadBalancing) {
        this.amazonElasticLoadBalancing = amazonElasticLoadBalancing;
    }

    public boolean hasLoadBalancer(String name) {
        try {
            // Existence is checked by describing only this name. The service reports an unknown
            // name by throwing LoadBalancerNotFoundException, which becomes false.
            return !amazonElasticLoadBalancing.describeLoadBalancers(
                            new DescribeLoadBalancersRequest().withLoadBalancerNames(name))
                    .getLoadBalancerDescriptions().isEmpty();
        } catch (LoadBalancerNotFoundException e) {
            return false;
        }
    }

    public boolean areInstanceIdsInService(String loadBalancerName, List<String> instanceIds) {
        // Takes raw ids, while the two methods below take AwsInstance objects and map them to ids
        // first.
        return allInState(loadBalancerName, instanceIds, "InService");
    }

    public boolean areInstancesInService(String loadBalancerName, List<AwsInstance> instances) {
        return allInState(loadBalancerName, idsOf(instances), "InService");
    }

    public boolean areInstancesOutOfService(String loadBalancerName, List<AwsInstance> instances) {
        return allInState(loadBalancerName, idsOf(instances), "OutOfService");
    }

    private boolean allInState(String loadBalancerName, List<String> instanceIds, String state) {
        // With an empty id list the request names no instances, and the service then reports on
        // every instance registered with the load balancer. When it returns no states at all,
        // allMatch gives true.
        return amazonElasticLoadBalancing.describeInstanceHealth(new DescribeInstanceHealthRequest(loadBalancerName)
                        .withInstances(instanceIds.stream().map(Instance::new).collect(Collectors.toList())))
                .getInstanceStates().stream()
                .allMatch(instanceState -> state.equals(instanceState.getState()));
    }

    private static List<String> idsOf(List<AwsInstance> instances) {
        return instances.stream().map(AwsInstance::getInstanceId).collect(Collectors.toList());
    }
}

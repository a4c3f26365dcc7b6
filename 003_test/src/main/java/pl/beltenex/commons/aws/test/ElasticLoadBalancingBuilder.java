// Part of the in-memory AWS stand-in that 003_test offers for tests.
package pl.beltenex.commons.aws.test;

import java.util.HashMap;
import java.util.Map;

/**
 * Classic load balancer state of one region.
 */
public class ElasticLoadBalancingBuilder {
  private final State state = new State();

  public State state() {
    return state;
  }

  public static class State {
    private final Map<String, AwsLoadBalancer> loadBalancers = new HashMap<>();

    public AwsLoadBalancer getAwsLoadBalancer(String name) {
      return loadBalancers.computeIfAbsent(name, loadBalancerName -> new AwsLoadBalancer());
    }
  }
}

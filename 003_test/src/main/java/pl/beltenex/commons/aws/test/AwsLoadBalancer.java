// Part of the in-memory AWS stand-in that 003_test offers for tests.
package pl.beltenex.commons.aws.test;

import java.util.HashSet;
import java.util.Set;

/**
 * A classic load balancer, holding the ids of its instances in service.
 */
public class AwsLoadBalancer {
  public final Set<String> instancesInService = new HashSet<>();

  public void markInstanceInService(String instanceId) {
    instancesInService.add(instanceId);
  }
}

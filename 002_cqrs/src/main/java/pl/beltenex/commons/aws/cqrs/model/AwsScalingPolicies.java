/*
 * Collects SDK ScalingPolicy objects in insertion order in one growable list.
 */
package pl.beltenex.commons.aws.cqrs.model;

import com.amazonaws.services.autoscaling.model.ScalingPolicy;

import java.util.ArrayList;
import java.util.List;

public class AwsScalingPolicies {
  private final List<ScalingPolicy> policies = new ArrayList<>();

  public void addPolicy(ScalingPolicy policy) {
    policies.add(policy);
  }

  public List<ScalingPolicy> getPolicies() {
    // Returns the live list, so callers' changes show here.
    return policies;
  }
}

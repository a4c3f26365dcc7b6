// Part of the in-memory AWS stand-in that 003_test offers for tests.
package pl.beltenex.commons.aws.test;

import com.amazonaws.services.autoscaling.model.AutoScalingGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.beltenex.commons.aws.cqrs.model.AwsScalingPolicies;

/**
 * Auto Scaling state of one region.
 */
public class AutoScalingBuilder {
  /**
   * Callers always get this same mutable State, so changes made through one holder are seen by
   * every other.
   */
  private final State state = new State();

  public State state() {
    return state;
  }

  public static class State {
    public final List<AutoScalingGroup> autoScalingGroups = new ArrayList<>();
    public final List<String> launchConfigurations = new ArrayList<>();
    /**
     * Scaling policies are kept per Auto Scaling group name.
     */
    private final Map<String, AwsScalingPolicies> scalingPolicies = new HashMap<>();

    public AwsScalingPolicies getScalingPolicies(String autoScalingGroupName) {
      // An empty entry is created on first lookup, so this never returns null, and a mere read
      // registers the group name.
      return scalingPolicies.computeIfAbsent(autoScalingGroupName, name -> new AwsScalingPolicies());
    }
  }
}

// Part of the in-memory AWS stand-in that 003_test offers for tests.
package pl.beltenex.commons.aws.test;

import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceState;
import com.amazonaws.services.ec2.model.InstanceStateName;

import java.util.ArrayList;
import java.util.List;

import pl.beltenex.commons.aws.cqrs.model.ec2.sg.AwsSecurityGroup;

/**
 * EC2 state of one region.
 */
public class Ec2Builder {
  private final State state = new State();

  public State state() {
    return state;
  }

  /**
   * Adds a running instance to the region and returns it, to be named with withInstanceId.
   */
  public Instance withInstance() {
    Instance instance = new Instance()
        .withState(new InstanceState().withName(InstanceStateName.Running));
    state.instances.add(instance);
    return instance;
  }

  public static class State {
    public final List<String> vpcs = new ArrayList<>();
    public final List<AwsSecurityGroup> securityGroups = new ArrayList<>();
    public final List<Instance> instances = new ArrayList<>();
  }
}

// Part of the in-memory AWS stand-in that 003_test offers for tests.
package pl.beltenex.commons.aws.test;

import com.amazonaws.services.autoscaling.model.Instance;
import com.amazonaws.services.autoscaling.model.LifecycleState;

public class AutoScalingGroupBuilder {

  public static Instance toInstance(String instanceId) {
    return new Instance()
        .withInstanceId(instanceId)
        .withLifecycleState(LifecycleState.InService);
  }
}

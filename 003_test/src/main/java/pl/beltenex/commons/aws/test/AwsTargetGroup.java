// Part of the in-memory AWS stand-in that 003_test offers for tests.
package pl.beltenex.commons.aws.test;

import com.amazonaws.services.elasticloadbalancingv2.model.TargetHealth;
import com.amazonaws.services.elasticloadbalancingv2.model.TargetHealthStateEnum;

import java.util.HashMap;
import java.util.Map;

/**
 * An ELB v2 target group, holding the health of each instance it has seen.
 */
public class AwsTargetGroup {

    private final Map<String, TargetHealth> healthPerInstance = new HashMap<>();

    public void markInstanceHealthy(String instanceId) {
        mark(instanceId, TargetHealthStateEnum.Healthy);
    }

    /**
     * The instance stays described, as unused.
     */
    public void markInstanceOutOfService(String instanceId) {
        mark(instanceId, TargetHealthStateEnum.Unused);
    }

    /**
     * Null when the instance was never marked.
     */
    public TargetHealth targetHealth(String instanceId) {
        return healthPerInstance.get(instanceId);
    }

    private void mark(String instanceId, TargetHealthStateEnum state) {
        healthPerInstance.put(instanceId, new TargetHealth().withState(state));
    }
}

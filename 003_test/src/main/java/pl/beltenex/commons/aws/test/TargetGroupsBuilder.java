// Part of the in-memory AWS stand-in that 003_test offers for tests.
package pl.beltenex.commons.aws.test;

import java.util.HashMap;
import java.util.Map;

/**
 * ELB v2 target group state of one region.
 */
public class TargetGroupsBuilder {

    private final State state = new State();

    public State state() {
        return state;
    }

    public static class State {
        private final Map<String, AwsTargetGroup> targetGroups = new HashMap<>();

        public AwsTargetGroup getAwsTargetGroup(String arn) {
            return targetGroups.computeIfAbsent(arn, targetGroupArn -> new AwsTargetGroup());
        }
    }
}

// Part of the in-memory AWS stand-in that 003_test offers for tests.
package pl.beltenex.commons.aws.test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * IAM state of the cloud, shared by all regions.
 */
public class IamBuilder {

    private final State state = new State();

    public State state() {
        return state;
    }

    public static class State {
        /** Attached policy ARNs per role name; a role exists exactly when it is a key. */
        public final Map<String, List<String>> policiesPerRole = new HashMap<>();
        /** Role names per instance profile name; a profile exists exactly when it is a key. */
        public final Map<String, List<String>> rolesPerInstanceProfile = new HashMap<>();
        /** Names of the policies that listPolicies returns. */
        public final List<String> policies = new ArrayList<>();
    }
}

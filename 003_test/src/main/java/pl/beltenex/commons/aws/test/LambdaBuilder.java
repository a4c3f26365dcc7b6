// Part of the in-memory AWS stand-in that 003_test offers for tests.
package pl.beltenex.commons.aws.test;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Lambda state of one region.
 */
public class LambdaBuilder {

    private final State state = new State();

    public State state() {
        return state;
    }

    public static class State {
        /** Function code per function name. */
        public final Map<String, ByteBuffer> functions = new HashMap<>();
    }
}

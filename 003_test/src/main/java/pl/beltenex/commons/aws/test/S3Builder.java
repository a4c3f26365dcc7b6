// Part of the in-memory AWS stand-in that 003_test offers for tests.
package pl.beltenex.commons.aws.test;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

/**
 * S3 state of the cloud, shared by all regions; both tables are keyed by (bucket, key).
 */
public class S3Builder {

    private final State state = new State();

    public State state() {
        return state;
    }

    public static class State {
        public final Table<String, String, String> objectContents = HashBasedTable.create();
        public final Table<String, String, ObjectMetadata> metadatas = HashBasedTable.create();
    }
}

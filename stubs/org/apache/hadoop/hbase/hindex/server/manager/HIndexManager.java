/*
 * Stand-in for the index extension of the HBase distribution that this tool was written for,
 * which no registry serves: the states of an index.
 */
package org.apache.hadoop.hbase.hindex.server.manager;

public final class HIndexManager {
    private HIndexManager() {
    }

    /**
     * An index is added inactive and is maintained once it is enabled.
     */
    public enum IndexState {
        INACTIVE, ACTIVE
    }
}

/*
 * Stand-in for the TableDescriptorUtils of the HBase distribution that this tool was written for,
 * which no registry serves: it tells a global index table by the mark GlobalIndexAdmin sets. It
 * takes the place of the served class of this name, which nothing in the served HBase calls, so
 * the build's own classes come before the dependency jars on every class path.
 */
package org.apache.hadoop.hbase.client;

import org.apache.hadoop.hbase.hindex.global.GlobalIndexAdmin;

public final class TableDescriptorUtils {
    private TableDescriptorUtils() {
    }

    public static boolean isGlobalIndexTable(TableDescriptor descriptor) {
        return descriptor.getValue(GlobalIndexAdmin.INDEX_TABLE_KEY) != null;
    }
}

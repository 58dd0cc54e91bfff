/*
 * Stand-in for the index extension of the HBase distribution that this tool was written for,
 * which no registry serves: names the column family that holds a table's index data.
 */
package org.apache.hadoop.hbase.hindex.server.builder;

import org.apache.hadoop.hbase.client.TableDescriptor;

public final class HIndexUtils {
    /**
     * The family that HIndexAdmin.addIndices adds to an indexed table.
     */
    public static final String INDEX_FAMILY = "_hidx";

    private HIndexUtils() {
    }

    public static String getIndexColumnFamily(TableDescriptor tableDescriptor) {
        return INDEX_FAMILY;
    }
}

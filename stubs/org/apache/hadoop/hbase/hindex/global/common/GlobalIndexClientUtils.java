/*
 * Stand-in for the global index extension of the HBase distribution that this tool was written
 * for, which no registry serves: names the table that holds an index.
 */
package org.apache.hadoop.hbase.hindex.global.common;

import org.apache.hadoop.hbase.TableName;

public final class GlobalIndexClientUtils {
    private GlobalIndexClientUtils() {
    }

    /**
     * @return the table of the index, in the data table's namespace: "t" and "IDX1" give "t.IDX1"
     */
    public static TableName getIndexTableName(String dataTable, String indexName) {
        return TableName.valueOf(dataTable + '.' + indexName);
    }
}

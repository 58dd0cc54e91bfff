/*
 * Stand-in for the global index extension of the HBase distribution that this tool was written
 * for, which no registry serves: the indexes to add to a table.
 */
package org.apache.hadoop.hbase.hindex.global;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.hindex.global.common.HIndexSpecification;

public class TableIndices {
    private final List<HIndexSpecification> indexes = new ArrayList<>();

    public void addIndexes(List<HIndexSpecification> specs) {
        indexes.addAll(specs);
    }

    public List<HIndexSpecification> getIndexes() {
        return indexes;
    }
}

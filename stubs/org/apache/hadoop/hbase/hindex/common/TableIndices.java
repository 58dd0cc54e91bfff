/*
 * Stand-in for the index extension of the HBase distribution that this tool was written for,
 * which no registry serves: the indices to add to a table.
 */
package org.apache.hadoop.hbase.hindex.common;

import java.util.ArrayList;
import java.util.List;

public class TableIndices {
    private final List<HIndexSpecification> indexes = new ArrayList<>();

    public void addIndexes(List<HIndexSpecification> specs) {
        indexes.addAll(specs);
    }

    public List<HIndexSpecification> getIndexes() {
        return indexes;
    }
}

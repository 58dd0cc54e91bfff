/*
 * Stand-in for the index extension of the HBase distribution that this tool was written for,
 * which no registry serves: an index and its columns. Two specifications are equal when their
 * names and columns are. toString gives the text that HIndexAdmin keeps in the table descriptor.
 */
package org.apache.hadoop.hbase.hindex.common;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.hindex.protobuf.generated.HIndexProtos.ColumnQualifier.ValueType;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;

public class HIndexSpecification {
    private final String name;
    private final List<String> columns = new ArrayList<>();

    public HIndexSpecification(String name) {
        this.name = name;
    }

    public void addIndexColumn(HColumnDescriptor family, String qualifier, ValueType type) {
        columns.add(Bytes.toHex(family.getName()) + ':' + Bytes.toHex(Bytes.toBytes(qualifier)) + ':' + type);
    }

    public ImmutableBytesWritable getName() {
        return new ImmutableBytesWritable(Bytes.toBytes(name));
    }

    /**
     * Reads back the text of toString.
     */
    public static HIndexSpecification parse(String name, String text) {
        HIndexSpecification spec = new HIndexSpecification(name);
        for (String column : text.split(",")) {
            spec.columns.add(column);
        }
        return spec;
    }

    @Override
    public String toString() {
        return String.join(",", columns);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HIndexSpecification && name.equals(((HIndexSpecification) other).name)
                && columns.equals(((HIndexSpecification) other).columns);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + columns.hashCode();
    }
}

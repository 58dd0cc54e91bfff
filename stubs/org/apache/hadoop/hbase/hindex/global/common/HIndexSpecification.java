/*
 * Stand-in for the global index extension of the HBase distribution that this tool was written
 * for, which no registry serves: an index, its columns and what it covers. toString
 * gives the text that GlobalIndexAdmin keeps in the data table's descriptor, and parse reads it.
 */
package org.apache.hadoop.hbase.hindex.global.common;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;

public class HIndexSpecification {
    private static final String FIELD_SEPARATOR = ";";
    private static final String ITEM_SEPARATOR = ",";
    private static final String PART_SEPARATOR = ":";

    private final String name;
    private final Set<ColumnQualifier> indexColumns = new LinkedHashSet<>();
    private final Set<ColumnQualifier> coveredColumns = new LinkedHashSet<>();
    private final Set<String> coveredFamilies = new LinkedHashSet<>();
    private boolean coveredAllColumns;
    private byte[][] splitKeys;

    public HIndexSpecification(String name) {
        this.name = name;
    }

    public void addIndexColumn(byte[] family, byte[] qualifier, ValueType type) {
        indexColumns.add(new ColumnQualifier(family, qualifier, type));
    }

    public void addCoveredColumn(byte[] family, byte[] qualifier) {
        coveredColumns.add(new ColumnQualifier(family, qualifier, ValueType.STRING));
    }

    public void addCoveredFamilies(String family) {
        coveredFamilies.add(family);
    }

    public void setCoveredAllColumns(boolean coveredAllColumns) {
        this.coveredAllColumns = coveredAllColumns;
    }

    public boolean isCoveredAllColumns() {
        return coveredAllColumns;
    }

    /**
     * @return the index columns in the order they were added
     */
    public Set<ColumnQualifier> getIndexColumns() {
        return indexColumns;
    }

    public Set<ColumnQualifier> getCoveredColumns() {
        return coveredColumns;
    }

    public Set<String> getCoveredFamilies() {
        return coveredFamilies;
    }

    public ImmutableBytesWritable getName() {
        return new ImmutableBytesWritable(Bytes.toBytes(name));
    }

    public String getNameAsStr() {
        return name;
    }

    public void setSplitKeys(byte[][] splitKeys) {
        this.splitKeys = splitKeys;
    }

    public byte[][] getSplitKeys() {
        return splitKeys;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (ColumnQualifier column : indexColumns) {
            text.append(text.length() == 0 ? "" : ITEM_SEPARATOR).append(Bytes.toHex(column.getFamily()))
                    .append(PART_SEPARATOR).append(Bytes.toHex(column.getQualifier()))
                    .append(PART_SEPARATOR).append(column.getValueType());
        }
        text.append(FIELD_SEPARATOR);
        StringBuilder covered = new StringBuilder();
        for (ColumnQualifier column : coveredColumns) {
            covered.append(covered.length() == 0 ? "" : ITEM_SEPARATOR).append(Bytes.toHex(column.getFamily()))
                    .append(PART_SEPARATOR).append(Bytes.toHex(column.getQualifier()));
        }
        text.append(covered).append(FIELD_SEPARATOR);
        StringBuilder families = new StringBuilder();
        for (String family : coveredFamilies) {
            families.append(families.length() == 0 ? "" : ITEM_SEPARATOR).append(Bytes.toHex(Bytes.toBytes(family)));
        }
        return text.append(families).append(FIELD_SEPARATOR).append(coveredAllColumns).toString();
    }

    public static HIndexSpecification parse(String name, String text) {
        HIndexSpecification spec = new HIndexSpecification(name);
        String[] fields = text.split(FIELD_SEPARATOR, -1);
        for (String column : items(fields[0])) {
            String[] parts = column.split(PART_SEPARATOR);
            spec.addIndexColumn(Bytes.fromHex(parts[0]), Bytes.fromHex(parts[1]), ValueType.valueOf(parts[2]));
        }
        for (String column : items(fields[1])) {
            String[] parts = column.split(PART_SEPARATOR);
            spec.addCoveredColumn(Bytes.fromHex(parts[0]), Bytes.fromHex(parts[1]));
        }
        for (String family : items(fields[2])) {
            spec.addCoveredFamilies(Bytes.toString(Bytes.fromHex(family)));
        }
        spec.setCoveredAllColumns(Boolean.parseBoolean(fields[3]));
        return spec;
    }

    private static String[] items(String field) {
        return field.isEmpty() ? new String[0] : field.split(ITEM_SEPARATOR);
    }
}

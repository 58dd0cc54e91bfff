/*
 * Stand-in for the global index extension of the HBase distribution that this tool was written
 * for, which no registry serves: creates and lists the global indexes of a
 * table. Each index is a table of its own, named by GlobalIndexClientUtils.getIndexTableName,
 * marked in its descriptor as an index table; each index's specification and state are kept in
 * the data table's descriptor under "GLOBAL_INDEX:<name>", so that the state lives in HBase.
 */
package org.apache.hadoop.hbase.hindex.global;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.hindex.client.HIndexAdmin;
import org.apache.hadoop.hbase.hindex.global.cache.IndexMaintainer;
import org.apache.hadoop.hbase.hindex.global.common.ColumnQualifier;
import org.apache.hadoop.hbase.hindex.global.common.GlobalIndexClientUtils;
import org.apache.hadoop.hbase.hindex.global.common.HIndexSpecification;
import org.apache.hadoop.hbase.hindex.global.common.IndexState;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

public class GlobalIndexAdmin implements Closeable {
    /**
     * The descriptor value that marks an index table; it holds the data table's name.
     */
    public static final String INDEX_TABLE_KEY = "GLOBAL_INDEX_TABLE";
    private static final String KEY_PREFIX = "GLOBAL_INDEX:";
    private static final char STATE_SEPARATOR = '|';

    private final Admin admin;

    public GlobalIndexAdmin(Admin admin) {
        this.admin = admin;
    }

    public List<Pair<HIndexSpecification, IndexState>> listIndices(TableName table) throws IOException {
        List<Pair<HIndexSpecification, IndexState>> indices = new ArrayList<>();
        for (Map.Entry<String, String> entry : HIndexAdmin.indexValues(admin.getDescriptor(table), KEY_PREFIX)) {
            String text = entry.getValue();
            int separator = text.lastIndexOf(STATE_SEPARATOR);
            indices.add(new Pair<>(HIndexSpecification.parse(entry.getKey(), text.substring(0, separator)),
                    IndexState.valueOf(text.substring(separator + 1))));
        }
        return indices;
    }

    /**
     * Creates each index's table, split on the specification's split keys, with the verify family
     * and the data families whose cells it covers, and records the index as ACTIVE.
     */
    public void addIndices(TableName table, TableIndices indices) throws IOException {
        TableDescriptor dataDescriptor = admin.getDescriptor(table);
        TableDescriptorBuilder dataBuilder = TableDescriptorBuilder.newBuilder(dataDescriptor);
        for (HIndexSpecification spec : indices.getIndexes()) {
            if (dataDescriptor.getValue(KEY_PREFIX + spec.getNameAsStr()) != null) {
                throw new IOException("Index " + spec.getNameAsStr() + " already exists in " + table);
            }
            TableName indexTable = GlobalIndexClientUtils.getIndexTableName(table.getNameAsString(),
                    spec.getNameAsStr());
            TreeSet<byte[]> families = new TreeSet<>(Bytes.BYTES_COMPARATOR);
            families.add(IndexMaintainer.EMPTY_COLUMN_BYTES);
            for (ColumnQualifier column : spec.getCoveredColumns()) {
                families.add(column.getFamily());
            }
            for (String family : spec.getCoveredFamilies()) {
                families.add(Bytes.toBytes(family));
            }
            if (spec.isCoveredAllColumns()) {
                for (ColumnFamilyDescriptor family : dataDescriptor.getColumnFamilies()) {
                    families.add(family.getName());
                }
            }
            TableDescriptorBuilder indexBuilder = TableDescriptorBuilder.newBuilder(indexTable)
                    .setValue(INDEX_TABLE_KEY, table.getNameAsString());
            for (byte[] family : families) {
                indexBuilder.setColumnFamily(ColumnFamilyDescriptorBuilder.of(family));
            }
            byte[][] splitKeys = spec.getSplitKeys();
            if (splitKeys == null || splitKeys.length == 0) {
                admin.createTable(indexBuilder.build());
            } else {
                TreeSet<byte[]> sorted = new TreeSet<>(Bytes.BYTES_COMPARATOR);
                sorted.addAll(Arrays.asList(splitKeys));
                admin.createTable(indexBuilder.build(), sorted.toArray(new byte[0][]));
            }
            dataBuilder.setValue(KEY_PREFIX + spec.getNameAsStr(), spec.toString() + STATE_SEPARATOR + IndexState.ACTIVE);
        }
        admin.modifyTable(dataBuilder.build());
    }

    @Override
    public void close() {
        // the Admin belongs to the caller
    }
}

/*
 * Stand-in for the index extension of the HBase distribution that this tool was written for,
 * which no registry serves: adds, enables and lists the indices of a table. It keeps each index
 * and its state in the table's descriptor, under "HINDEX:<name>", and adds the index family
 * there, so that the state lives in HBase itself.
 */
package org.apache.hadoop.hbase.hindex.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.hindex.common.HIndexSpecification;
import org.apache.hadoop.hbase.hindex.common.TableIndices;
import org.apache.hadoop.hbase.hindex.server.builder.HIndexUtils;
import org.apache.hadoop.hbase.hindex.server.manager.HIndexManager.IndexState;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

public class HIndexAdmin implements AutoCloseable {
    private static final String KEY_PREFIX = "HINDEX:";
    private static final char STATE_SEPARATOR = '|';

    private final Admin admin;

    public HIndexAdmin(Admin admin) {
        this.admin = admin;
    }

    public List<Pair<HIndexSpecification, IndexState>> listIndices(TableName table) throws IOException {
        List<Pair<HIndexSpecification, IndexState>> indices = new ArrayList<>();
        for (Map.Entry<String, String> entry : indexValues(admin.getDescriptor(table), KEY_PREFIX)) {
            String value = entry.getValue();
            int separator = value.lastIndexOf(STATE_SEPARATOR);
            indices.add(new Pair<>(HIndexSpecification.parse(entry.getKey(), value.substring(0, separator)),
                    IndexState.valueOf(value.substring(separator + 1))));
        }
        return indices;
    }

    public void addIndices(TableName table, TableIndices indices) throws IOException {
        TableDescriptor descriptor = admin.getDescriptor(table);
        TableDescriptorBuilder builder = TableDescriptorBuilder.newBuilder(descriptor);
        for (HIndexSpecification spec : indices.getIndexes()) {
            String name = Bytes.toString(spec.getName().copyBytes());
            if (descriptor.getValue(KEY_PREFIX + name) != null) {
                throw new IOException("Index " + name + " already exists in " + table);
            }
            builder.setValue(KEY_PREFIX + name, spec.toString() + STATE_SEPARATOR + IndexState.INACTIVE);
        }
        byte[] indexFamily = Bytes.toBytes(HIndexUtils.getIndexColumnFamily(descriptor));
        if (!descriptor.hasColumnFamily(indexFamily)) {
            builder.setColumnFamily(ColumnFamilyDescriptorBuilder.of(indexFamily));
        }
        admin.modifyTable(builder.build());
    }

    public void enableIndices(TableName table, List<String> names) throws IOException {
        TableDescriptor descriptor = admin.getDescriptor(table);
        TableDescriptorBuilder builder = TableDescriptorBuilder.newBuilder(descriptor);
        for (String name : names) {
            String value = descriptor.getValue(KEY_PREFIX + name);
            if (value == null) {
                throw new IOException("No index " + name + " in " + table);
            }
            builder.setValue(KEY_PREFIX + name,
                    value.substring(0, value.lastIndexOf(STATE_SEPARATOR) + 1) + IndexState.ACTIVE);
        }
        admin.modifyTable(builder.build());
    }

    /**
     * @return the descriptor's values whose keys start with the prefix, keyed by the rest of the key
     */
    public static List<Map.Entry<String, String>> indexValues(TableDescriptor descriptor, String prefix) {
        List<Map.Entry<String, String>> values = new ArrayList<>();
        descriptor.getValues().forEach((key, value) -> {
            String name = Bytes.toString(key.get());
            if (name.startsWith(prefix)) {
                values.add(Map.entry(name.substring(prefix.length()), Bytes.toString(value.get())));
            }
        });
        return values;
    }

    @Override
    public void close() {
        // the Admin belongs to the caller
    }
}

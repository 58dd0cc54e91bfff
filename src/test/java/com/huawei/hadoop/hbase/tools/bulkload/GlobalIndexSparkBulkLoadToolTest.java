/*
 * Drives GlobalIndexSparkBulkLoadTool on a local HBase with SQL over people rows, then checks the
 * data table and its global index tables. It also covers an incremental second load and the index
 * options the tool refuses. indexRow and indexKey rebuild index row keys in the same printable
 * form the scan results use.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.TableDescriptorUtils;
import org.apache.hadoop.hbase.hindex.global.cache.IndexMaintainer;
import org.apache.hadoop.hbase.hindex.global.common.Constants;
import org.apache.hadoop.hbase.hindex.global.common.ValueType;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class GlobalIndexSparkBulkLoadToolTest extends SparkToolTestBase {
    /**
     * @return the row key of an index row: each value, then the data row key, between the
     *         delimiters
     */
    private static String indexRow(byte[]... values) {
        // Each part is wrapped between the value start and end delimiters, and the data row key
        // goes last.
        byte[] row = new byte[0];
        for (byte[] value : values) {
            row = Bytes.add(row, Bytes.add(Constants.VALUE_START_DELIMITER_BYTES, value, Constants.END_DELIMITER_BYTES));
        }
        // toStringBinary makes the key comparable with the string keys returned by LocalHBase.scan
        // and rows.
        return Bytes.toStringBinary(row);
    }

    private static String indexKey(String city, int id) {
        return indexRow(Bytes.toBytes(city), Bytes.toBytes("p" + id));
    }

    @Test
    public void fillsTheDataTableAndItsIndexTables() throws Exception {
        LocalHBase.conf();
        // Adds pk as 'p' plus id, so data row keys read p1 to p8.
        String sql = people(1, 8).replace("SELECT *", "SELECT concat('p', id) AS pk, *");
        new GlobalIndexSparkBulkLoadTool().runTool(args(sql, "gi", "pk", "-rn", "3",
                "-ita", "IDX1=>age#IDX2=>city", "-ic", "IDX1=>name", "-icaf", "IDX2"));
        assertEquals(8, LocalHBase.rows("gi").size());
        assertTrue(TableDescriptorUtils.isGlobalIndexTable(LocalHBase.admin().getDescriptor(TableName.valueOf("gi.IDX1"))));

        Map<String, byte[]> idx1 = LocalHBase.scan("gi.IDX1");
        // Each data row gives two index cells, the covered name column and the _0:_0 marker
        // holding VERIFIED_BYTES, so 8 rows give 16.
        assertEquals(16, idx1.size());
        // Age 23 of row p3 is converted through changeValueAccToDataType for LONG before it enters
        // the key.
        String ageKey = indexRow(IndexMaintainer.changeValueAccToDataType(Bytes.toBytes(23L), ValueType.LONG),
                Bytes.toBytes("p3"));
        assertArrayEquals(Bytes.toBytes("carol"), idx1.get(ageKey + "/info:name"));
        assertArrayEquals(Constants.VERIFIED_BYTES, idx1.get(ageKey + "/_0:_0"));

        Map<String, byte[]> idx2 = LocalHBase.scan("gi.IDX2");
        assertEquals(8 * 6, idx2.size());
        assertArrayEquals(Bytes.toBytes(24L), idx2.get(indexKey("lima", 4) + "/info:age"));
        // Index rows sort by the indexed city first, so bern of p6 comes first.
        assertEquals(LocalHBase.rows("gi.IDX2").get(0), indexKey("bern", 6));

        // A second run without index options adds rows 9 and 10 and still fills both existing
        // indexes.
        new GlobalIndexSparkBulkLoadTool().runTool(args(people(9, 2).replace("SELECT *", "SELECT concat('p', id) AS pk, *"),
                "gi", "pk"));
        assertEquals(10, LocalHBase.rows("gi").size());
        assertEquals(10, LocalHBase.rows("gi.IDX1").size());
        assertArrayEquals(Bytes.toBytes("bob10"), LocalHBase.scan("gi.IDX2").get(indexKey("rome", 10) + "/info:name"));

        // Asking for a new index IDX3 on a table that already has indexes is refused.
        assertFails(new GlobalIndexSparkBulkLoadTool(), "not support to modify index",
                args(sql, "gi", "pk", "-ita", "IDX3=>age"));
    }

    @Test
    public void samplesTheIndexOfAThreeRowResult() throws Exception {
        LocalHBase.conf();
        new GlobalIndexSparkBulkLoadTool().runTool(args(people(1, 3), "g3", "id", "-ita", "IDX1=>age"));
        assertEquals(3, LocalHBase.rows("g3").size());
        assertEquals(3, LocalHBase.rows("g3.IDX1").size());
    }

    @Test
    public void refusesBadIndexOptions() throws Exception {
        LocalHBase.conf();
        String sql = people(1, 3);
        assertFails(new GlobalIndexSparkBulkLoadTool(), "Invalid index entry: IDX=>",
                args(sql, "gi_bad", "id", "-ita", "IDX=>"));
        assertFails(new GlobalIndexSparkBulkLoadTool(), "The index IDX2 not exist",
                args(sql, "gi_bad", "id", "-ita", "IDX1=>age", "-ic", "IDX2=>name"));
        assertFails(new GlobalIndexSparkBulkLoadTool(), "Not support to skip store rowkey columns",
                args(sql, "gi_bad", "id", "-sr", "-ita", "IDX1=>id"));
        // None of the refused runs created the table.
        assertTrue(!LocalHBase.admin().tableExists(TableName.valueOf("gi_bad")));
    }
}

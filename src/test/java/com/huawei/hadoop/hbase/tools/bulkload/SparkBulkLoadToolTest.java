/*
 * Drives SparkBulkLoadTool.runTool on JSON people queries from SparkToolTestBase and reads the
 * loaded tables back through LocalHBase, plus direct checks of the SparkBulkLoadUtils conversions.
 * Each tool test calls LocalHBase.conf() first, which starts the cluster and copies its ZooKeeper
 * port into SparkBulkLoadTool.CONF before the tool reads it.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema;
import org.junit.Test;

public class SparkBulkLoadToolTest extends SparkToolTestBase {
    @Test
    public void createsASplitTableAndAddsToItLater() throws Exception {
        LocalHBase.conf();
        // The row key is city and name joined by '#', and "-rn 4" asks for a table pre-split into
        // several regions.
        new SparkBulkLoadTool().runTool(args(people(1, 8), "ns1:spark_people", "city,name", "-rn", "4"));
        assertTrue(LocalHBase.admin().getRegions(TableName.valueOf("ns1:spark_people")).size() > 1);
        Map<String, byte[]> cells = LocalHBase.scan("ns1:spark_people");
        // There are 8 people with 4 columns each (age, city, id, name), which gives 32 cells.
        assertEquals(32, cells.size());
        // Spark's JSON reader infers whole numbers as longs, so age 21 is stored as 8 bytes.
        assertArrayEquals(Bytes.toBytes(21L), cells.get("paris#alice/info:age"));
        assertArrayEquals(Bytes.toBytes("alice"), cells.get("paris#alice/info:name"));
        // The tool must leave its output directory empty after loading.
        assertEquals(0, new File(tmp.getRoot(), "out").list().length);

        // Ids 9 and 10 wrap around the name and city arrays, giving paris#alice9 and rome#bob10,
        // which are added to the existing 8 rows.
        new SparkBulkLoadTool().runTool(args(people(9, 2), "ns1:spark_people", "city,name"));
        assertEquals(10, LocalHBase.rows("ns1:spark_people").size());
        assertArrayEquals(Bytes.toBytes(10L), LocalHBase.scan("ns1:spark_people").get("rome#bob10/info:id"));
    }

    @Test
    public void skipsRowkeyColumnsAndStoresText() throws Exception {
        LocalHBase.conf();
        // "-sr" leaves the name and id columns out of the cells, "-fts" stores values as text, and
        // "-cf d" picks the family. That gives 3 people with 2 columns each, 6 cells.
        new SparkBulkLoadTool().runTool(args(people(1, 3), "spark_text", "name,id", "-sr", "-fts", "-cf", "d"));
        Map<String, byte[]> cells = LocalHBase.scan("spark_text");
        assertEquals(6, cells.size());
        assertArrayEquals(Bytes.toBytes("21"), cells.get("alice#1/d:age"));
        assertArrayEquals(Bytes.toBytes("paris"), cells.get("alice#1/d:city"));
        assertFalse(cells.containsKey("alice#1/d:name"));
    }

    @Test
    public void joinsTheBytesOfATypedRowkey() throws Exception {
        LocalHBase.conf();
        new SparkBulkLoadTool().runTool(args(people(1, 3), "spark_typed", "name,id", "-sp", "|"));
        // Without text mode the key is the name bytes, '|', and the 8 bytes of the long id,
        // printed here with toStringBinary.
        assertEquals(Arrays.asList("alice|" + Bytes.toStringBinary(Bytes.toBytes(1L)),
                "bob|" + Bytes.toStringBinary(Bytes.toBytes(2L)), "carol|" + Bytes.toStringBinary(Bytes.toBytes(3L))),
                LocalHBase.rows("spark_typed"));
    }

    @Test
    public void refusesBadOptions() throws Exception {
        LocalHBase.conf();
        String sql = people(1, 3);
        // The messages are checked in turn: a sampling multiple above 10, a region number of 0, a
        // two-character separator, and a row key column missing from the query.
        assertFails(new SparkBulkLoadTool(), "Sampling multiple must in range 1 to 10.",
                args(sql, "spark_bad", "name", "-sm", "11"));
        assertFails(new SparkBulkLoadTool(), "Region number should be positive.",
                args(sql, "spark_bad", "name", "-rn", "0"));
        assertFails(new SparkBulkLoadTool(), "RowSeparatorStr just only support one character.",
                args(sql, "spark_bad", "name", "-sp", "##"));
        assertFails(new SparkBulkLoadTool(), "nickname", args(sql, "spark_bad", "nickname"));
        // No refused run may create the table, so the options are checked before the table exists.
        assertFalse(LocalHBase.admin().tableExists(TableName.valueOf("spark_bad")));
    }

    @Test
    public void convertsValuesByType() {
        StructType schema = new StructType().add("s", DataTypes.StringType).add("i", DataTypes.IntegerType)
                .add("b", DataTypes.BinaryType).add("n", DataTypes.LongType);
        Row row = new GenericRowWithSchema(new Object[]{"x", 7, new byte[]{9}, null}, schema);
        assertArrayEquals(Bytes.toBytes(7), SparkBulkLoadUtils.convertRowValueToByteArray(row, 1, false));
        assertArrayEquals(Bytes.toBytes("7"), SparkBulkLoadUtils.convertRowValueToByteArray(row, 1, true));
        assertArrayEquals(new byte[]{9}, SparkBulkLoadUtils.convertRowValueToByteArray(row, 2, false));
        // A null value converts to null instead of to bytes.
        assertEquals(null, SparkBulkLoadUtils.convertRowValueToByteArray(row, 3, false));
        // The null n column contributes an empty string, so the key ends with the separator:
        // "7-x-".
        assertArrayEquals(Bytes.toBytes("7-x-"), SparkBulkLoadUtils.generateRowkeyFromStringCols(row,
                Arrays.asList("i", "s", "n"), "-"));
        // In the typed key the int 7 becomes 4 bytes followed by '#', and the null n adds nothing
        // after the separator.
        assertArrayEquals(Bytes.add(Bytes.toBytes(7), new byte[]{'#'}),
                SparkBulkLoadUtils.generateRowkey(row, Arrays.asList("i", "n"), new byte[]{'#'}));
    }
}

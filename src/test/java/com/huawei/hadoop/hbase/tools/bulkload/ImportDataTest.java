/*
 * Runs ImportData against a local HBase with the shared MAPPING, writing HFiles that each test
 * bulk loads before scanning. The tests cover typed cells from several inputs, and a hex separator
 * with skipped empty fields and a fixed timestamp. They also cover bad lines written aside or
 * failing the job, and argument and mapping checks that stop before any job. The rest exercise
 * separate HBase and YARN configuration directories, the ZooKeeper SSL JVM flags,
 * AssembleHandler's rewriting and the mapper's byte split.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.hadoop.hbase.tools.common.expression.AssembleHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImportDataTest {
    static final String MAPPING = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<configuration>\n"
            + "  <import id=\"people\" column_num=\"4\">\n"
            + "    <columns>\n"
            + "      <column index=\"1\" type=\"int\">id</column>\n"
            + "      <column index=\"2\" type=\"string\">name</column>\n"
            + "      <column index=\"3\" type=\"INT\">age</column>\n"
            + "      <column index=\"4\" type=\"double\">score</column>\n"
            + "    </columns>\n"
            + "    <rowkey>name + '_' + id</rowkey>\n"
            + "    <qualifiers>\n"
            + "      <normal family=\"f\">\n"
            + "        <qualifier column=\"name\">name</qualifier>\n"
            + "        <qualifier column=\"age\">age</qualifier>\n"
            + "        <qualifier column=\"score\">score</qualifier>\n"
            + "      </normal>\n"
            + "    </qualifiers>\n"
            + "    <badlines>age &lt; 0</badlines>\n"
            + "  </import>\n"
            + "</configuration>\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void freshJvmState() {
        // Resets static ImportData state so that a test run earlier in the same JVM cannot affect
        // this one.
        ImportData.setProto(false);
    }

    private String file(String name, String text) throws Exception {
        return LocalHBase.write(new File(tmp.getRoot(), name), text).getPath();
    }

    private String out() {
        // HFiles go under tmp/out; assertRefused uses the absence of this directory to show that
        // no job ran.
        return "-D" + ImportData.HFILE_OUTPUT_CONF_KEY + "=" + new File(tmp.getRoot(), "out").getPath();
    }

    @Test
    public void importsTypedCellsFromSeveralInputs() throws Exception {
        LocalHBase.createTable("people_csv", "f");
        String xml = file("map.xml", MAPPING);
        String in1 = file("in1/a.txt", "1,alice,30,1.5\n");
        String in2 = file("in2/b.txt", "2,bob,41,2.5\n");
        LocalHBase.Run run = LocalHBase.run(new ImportData(), "-Dimport.separator=,", out(), xml, "people_csv",
                new File(in1).getParent(), new File(in2).getParent());
        assertEquals(run.err, 0, run.code);
        LocalHBase.bulkLoad(new File(tmp.getRoot(), "out").getPath(), "people_csv");

        Map<String, byte[]> cells = LocalHBase.scan("people_csv");
        assertEquals(Arrays.asList("alice_1", "bob_2"), LocalHBase.rows("people_csv"));
        // Two rows times three qualifiers; id only feeds the rowkey.
        assertEquals(6, cells.size());
        assertArrayEquals(Bytes.toBytes("alice"), cells.get("alice_1/f:name"));
        // int columns are stored as 4-byte Bytes.toBytes(int) values and double columns as 8
        // bytes.
        assertArrayEquals(Bytes.toBytes(41), cells.get("bob_2/f:age"));
        assertArrayEquals(Bytes.toBytes(2.5d), cells.get("bob_2/f:score"));
    }

    @Test
    public void splitsOnAHexSeparatorWithTimestampAndEmptyFieldsSkipped() throws Exception {
        LocalHBase.createTable("people_pipe", "f");
        String in = file("in/a.txt", "7|gina|29|\n");
        // 0x7C is given as the separator for the '|' the input uses; the empty fourth field is
        // skipped, so no score cell is written.
        LocalHBase.Run run = LocalHBase.run(new ImportData(), "-Dimport.separator=0x7C", out(),
                "-Dimport.skip.empty.columns=true", "-Dimport.data.timestamp=1234",
                file("map.xml", MAPPING), "people_pipe", new File(in).getParent());
        assertEquals(run.err, 0, run.code);
        LocalHBase.bulkLoad(new File(tmp.getRoot(), "out").getPath(), "people_pipe");
        // Keys come back sorted, so age precedes name.
        assertEquals(Arrays.asList("gina_7/f:age", "gina_7/f:name"),
                new ArrayList<>(LocalHBase.scan("people_pipe").keySet()));
        try (Table table = LocalHBase.admin().getConnection().getTable(TableName.valueOf("people_pipe"))) {
            Cell age = table.get(new Get(Bytes.toBytes("gina_7")))
                    .getColumnLatestCell(Bytes.toBytes("f"), Bytes.toBytes("age"));
            assertArrayEquals(Bytes.toBytes(29), CellUtil.cloneValue(age));
            // The cell carries timestamp 1234 from import.data.timestamp.
            assertEquals(1234L, age.getTimestamp());
        }
    }

    @Test
    public void writesBadLinesAsideAndFailsWhenTheyAreNotSkipped() throws Exception {
        LocalHBase.createTable("people_bad", "f");
        String xml = file("map.xml", MAPPING);
        String input = new File(file("in/a.txt", "1,alice,30,1.5\n2,bob,-4,1.0\n3,carol,5\n4,dave,x,1\n")).getParent();
        File bad = new File(tmp.getRoot(), "bad");
        LocalHBase.Run run = LocalHBase.run(new ImportData(), "-Dimport.separator=,", out(),
                "-Dimport.bad.lines.output=" + bad, xml, "people_bad", input);
        assertEquals(run.err, 0, run.code);
        LocalHBase.bulkLoad(new File(tmp.getRoot(), "out").getPath(), "people_bad");
        assertEquals(Arrays.asList("alice_1"), LocalHBase.rows("people_bad"));

        // Each run gets one directory named after the table plus a suffix; its files starting with
        // BADLINES hold the bad lines verbatim.
        File[] runDirs = bad.listFiles();
        assertEquals(1, runDirs.length);
        assertTrue(runDirs[0].getName().startsWith("people_bad_"));
        StringBuilder badLines = new StringBuilder();
        for (File part : runDirs[0].listFiles((dir, name) -> name.startsWith(ImportData.BADLINES))) {
            badLines.append(new String(Files.readAllBytes(part.toPath()), "UTF-8"));
        }
        assertEquals("2,bob,-4,1.0\n3,carol,5\n4,dave,x,1\n", badLines.toString());

        // With import.skip.bad.lines=false, the same bad input makes the job exit with code 1.
        run = LocalHBase.run(new ImportData(), "-Dimport.separator=,", "-Dimport.skip.bad.lines=false",
                "-D" + ImportData.HFILE_OUTPUT_CONF_KEY + "=" + new File(tmp.getRoot(), "out2"), xml, "people_bad", input);
        assertEquals(1, run.code);
    }

    /**
     * Refusals exit with -1, print the error and the usage text, and happen before the out
     * directory is created.
     */
    private void assertRefused(String expected, String... args) throws Exception {
        LocalHBase.Run run = LocalHBase.run(new ImportData(), args);
        assertEquals(run.err, -1, run.code);
        assertTrue(run.err, run.err.contains("ERROR: " + expected));
        assertTrue(run.err, run.err.contains("Usage:"));
        assertFalse(new File(tmp.getRoot(), "out").exists());
    }

    @Test
    public void refusesBadArgumentsAndMappingsBeforeAnyJob() throws Exception {
        LocalHBase.createTable("people_check", "f");
        String in = new File(file("in/a.txt", "1,alice,30,1.5\n")).getParent();
        // Once the -D option is parsed off, only the mapping and the table remain, which is two
        // arguments.
        assertRefused("Wrong number of arguments: 2", out(), file("map.xml", MAPPING), "people_check");
        assertRefused("Must specify the HFile output.", file("map.xml", MAPPING), "people_check", in);
        // The mapping's family g is checked against the table, which has only f.
        assertRefused("Table [people_check] doesn't have family [g]",
                out(), file("fam.xml", MAPPING.replace("family=\"f\"", "family=\"g\"")), "people_check", in);
        try {
            // Called directly, checkXML raises TableNotFoundException naming the missing table.
            new XMLChecker().checkXML(file("map.xml", MAPPING), "people_missing", LocalHBase.conf(), false);
            fail("a table that is not there passed the check");
        } catch (TableNotFoundException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("people_missing"));
        }
        // Renaming the age qualifier to name gives two name qualifiers in the same family.
        assertRefused("Data error in the XML file. Duplicated qualifiers.", out(),
                file("dup.xml", MAPPING.replace(">age</qualifier>", ">name</qualifier>")), "people_check", in);
        assertRefused("Data error in the XML file. Illegal type [decimal].", out(),
                file("type.xml", MAPPING.replace("double", "decimal")), "people_check", in);
        assertRefused("Illegal rowkey expression.", out(),
                file("rowkey.xml", MAPPING.replace("name + '_' + id", "name + + (")), "people_check", in);
        assertRefused("The 18 line format error in the XML file.", out(),
                file("xsd.xml", MAPPING.replace("<badlines>", "<extra/><badlines>")), "people_check", in);
    }

    @Test
    public void importsThroughTwoClusterConfigs() throws Exception {
        LocalHBase.createTable("people_dual", "f");
        Configuration conf = LocalHBase.conf();
        // Both configuration directories reach the local ZooKeeper through its client port; only
        // the HBase one sets ZooKeeper SSL, to false.
        String site = "<configuration><property><name>hbase.zookeeper.quorum</name><value>localhost</value>"
                + "</property><property><name>hbase.zookeeper.property.clientPort</name><value>"
                + conf.get("hbase.zookeeper.property.clientPort") + "</value></property>%s</configuration>";
        String core = "<configuration/>";
        file("hbase/core-site.xml", core);
        file("hbase/hbase-site.xml", String.format(site,
                "<property><name>" + ImportData.HBASE_ZK_SSL_ENABLED + "</name><value>false</value></property>"));
        file("yarn/core-site.xml", core);
        file("yarn/hbase-site.xml", String.format(site, ""));
        String in = new File(file("in/a.txt", "1,alice,30,1.5\n")).getParent();
        LocalHBase.Run run = LocalHBase.run(new ImportData(), "-Dimport.separator=,", out(),
                "-D" + ImportData.CONFIG_OF_HBASE_CLUSTER + "=" + new File(tmp.getRoot(), "hbase"),
                "-D" + ImportData.CONFIG_OF_YARN_CLUSTER + "=" + new File(tmp.getRoot(), "yarn"),
                file("map.xml", MAPPING), "people_dual", in);
        assertEquals(run.err, 0, run.code);
        LocalHBase.bulkLoad(new File(tmp.getRoot(), "out").getPath(), "people_dual");
        assertEquals(Arrays.asList("alice_1"), LocalHBase.rows("people_dual"));
    }

    @Test
    public void addsTheZooKeeperSslFlagsOnce() throws Exception {
        file("hbase/hbase-site.xml", "<configuration><property><name>" + ImportData.HBASE_ZK_SSL_ENABLED
                + "</name><value>true</value></property></configuration>");
        file("yarn/mapred-site.xml", "<configuration>"
                + "<property><name>mapreduce.admin.map.child.java.opts</name><value>-Xmx1g</value></property>"
                + "<property><name>mapreduce.admin.reduce.child.java.opts</name><value>-Xmx2g</value></property>"
                + "</configuration>");
        Configuration hbase = ImportData.loadConfFromPath(new File(tmp.getRoot(), "hbase").getPath());
        Configuration yarn = ImportData.loadConfFromPath(new File(tmp.getRoot(), "yarn").getPath());
        // Called twice to show the flags are appended only once: each opts value ends with a
        // single copy after its original -Xmx setting.
        ImportData.checkZkSslEnabled(hbase, yarn);
        ImportData.checkZkSslEnabled(hbase, yarn);
        assertEquals("-Xmx1g " + ImportData.ZK_SSL_CLIENT_JVMFLAGS, yarn.get("mapreduce.admin.map.child.java.opts"));
        assertEquals("-Xmx2g " + ImportData.ZK_SSL_CLIENT_JVMFLAGS, yarn.get("mapreduce.admin.reduce.child.java.opts"));
        // bare has no files; with no opts set there, the flags alone are written, and the
        // assertion trims the surrounding spaces.
        Configuration bareYarn = ImportData.loadConfFromPath(new File(tmp.getRoot(), "bare").getPath());
        ImportData.checkZkSslEnabled(hbase, bareYarn);
        assertEquals(ImportData.ZK_SSL_CLIENT_JVMFLAGS, bareYarn.get("mapreduce.admin.map.child.java.opts").trim());
    }

    @Test
    public void assemblesExpressionsOverFieldPositions() {
        List<String> columns = Arrays.asList("id", "name", "age");
        List<String> types = Arrays.asList("int", "string", "int");
        // Indexes are 1-based and out of column order: name is field 1, id is 2 and age is 3, so
        // they become c_0, c_1 and c_2.
        List<String> indexes = Arrays.asList("2", "1", "3");
        List<String> usedTypes = new ArrayList<>();
        List<Integer> usedIndexes = new ArrayList<>();
        List<String> replacers = new ArrayList<>();
        String rowkey = new AssembleHandler().assemble("name + 'name' + id + name + substring(age)", columns, types,
                indexes, usedTypes, usedIndexes, replacers);
        // The literal 'name' and the function name substring stay unchanged. The second use of
        // name reuses c_0, and each variable is recorded once, in order of first use.
        assertEquals("c_0 + 'name' + c_1 + c_0 + substring(c_2)", rowkey);
        assertEquals(Arrays.asList(0, 1, 2), usedIndexes);
        assertEquals(Arrays.asList("string", "int", "int"), usedTypes);
        // Different column names over the same field positions give the same text: both sides
        // assemble to c_0+c_1.
        assertEquals(new AssembleHandler().assemble("b+a", Arrays.asList("a", "b"), types, Arrays.asList("2", "1")),
                new AssembleHandler().assemble("name+id", columns, types, indexes));
        // The expression holds only a literal and a number and uses no column, so the result is
        // null.
        assertEquals(null, new AssembleHandler().assemble("'id' + 1", columns, types, indexes));
    }

    @Test
    public void splitsLinesOnByteSeparatorsKeepingEmptyFields() {
        byte[] line = Bytes.toBytes("a::b::::c::");
        // Consecutive separators yield an empty field, and the trailing separator yields a final
        // empty field.
        assertEquals(Arrays.asList("a", "b", "", "c", ""),
                Arrays.asList(ImportDataMapper.split(line, line.length, Bytes.toBytes("::"))));
        // Only the first length bytes are split, so a length of 1 yields just a.
        List<String> one = Arrays.asList(ImportDataMapper.split(line, 1, Bytes.toBytes(",")));
        assertEquals(Arrays.asList("a"), one);
    }
}

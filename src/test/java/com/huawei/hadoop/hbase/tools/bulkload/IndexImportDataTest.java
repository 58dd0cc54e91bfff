/*
 * Runs IndexImportData end to end against the in-JVM HBase of LocalHBase, with ImportDataTest's
 * mapping extended by two index definitions, and checks what the run leaves behind. The run helper
 * writes a fresh mapping file and a three-line input file under the temporary folder on every
 * call, so tests that call it repeatedly overwrite the same files. The checks cover the indices
 * and their state, the index family, the HFiles once bulk loaded, the combined bad-lines file, and
 * the refusals of bad index definitions before any index is added.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.hindex.client.HIndexAdmin;
import org.apache.hadoop.hbase.hindex.client.impl.HIndexClient;
import org.apache.hadoop.hbase.hindex.common.HIndexSpecification;
import org.apache.hadoop.hbase.hindex.protobuf.generated.HIndexProtos;
import org.apache.hadoop.hbase.hindex.server.builder.HIndexUtils;
import org.apache.hadoop.hbase.hindex.server.manager.HIndexManager;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IndexImportDataTest {
    /**
     * The block ends with the same text that MAPPING replaces, so the replacement puts the indices
     * just ahead of the badlines element instead of dropping it.
     */
    private static final String INDICES = "    <indices>\n"
            + "      <index name=\"idx_name\">\n"
            + "        <index_column family=\"f\"><qualifier type=\"String\">name</qualifier></index_column>\n"
            + "      </index>\n"
            + "      <index name=\"idx_age\">\n"
            + "        <index_column family=\"f\"><qualifier type=\"int\">age</qualifier></index_column>\n"
            + "      </index>\n"
            + "    </indices>\n"
            + "    <badlines>";
    static final String MAPPING = ImportDataTest.MAPPING.replace("    <badlines>", INDICES);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void freshJvmState() {
        // The proto setting is static in IndexImportData, so it is reset before each test and one
        // test's run cannot change the next.
        IndexImportData.setProto(false);
    }

    /**
     * The arguments are laid out as two -D options, the extras, the mapping path, the table and
     * the input directory. With two extras there are 7 slots: extras at 2 and 3, mapping at 4,
     * table at 5, input directory at 6.
     */
    private LocalHBase.Run run(String table, String mapping, String... extra) throws Exception {
        String[] args = new String[extra.length + 5];
        args[0] = "-Dimport.separator=,";
        args[1] = "-Dimport.hfile.output=" + new File(tmp.getRoot(), "out");
        System.arraycopy(extra, 0, args, 2, extra.length);
        args[extra.length + 2] = LocalHBase.write(new File(tmp.getRoot(), "map.xml"), mapping).getPath();
        args[extra.length + 3] = table;
        // The tool gets the "in" directory, not the file; the test expects only the first line to
        // load and the other two to count as bad lines.
        args[extra.length + 4] = LocalHBase.write(new File(tmp.getRoot(), "in/a.txt"),
                "1,alice,30,1.5\n2,bob,-1,2.0\n3,carol\n").getParent();
        return LocalHBase.run(new IndexImportData(), args);
    }

    private static List<Pair<HIndexSpecification, HIndexManager.IndexState>> indices(String table) throws Exception {
        // Closing the index admin in try-with-resources leaves the shared connection's Admin open.
        try (HIndexAdmin admin = HIndexClient.newHIndexAdmin(LocalHBase.admin())) {
            return admin.listIndices(TableName.valueOf(table));
        }
    }

    @Test
    public void createsTheIndexesOnceAndWritesTheRows() throws Exception {
        LocalHBase.createTable("indexed", "f");
        LocalHBase.Run run = run("indexed", MAPPING);
        assertEquals(run.err, 0, run.code);
        List<Pair<HIndexSpecification, HIndexManager.IndexState>> indices = indices("indexed");
        assertEquals(2, indices.size());
        for (Pair<HIndexSpecification, HIndexManager.IndexState> index : indices) {
            assertEquals(HIndexManager.IndexState.ACTIVE, index.getSecond());
        }
        assertTrue(LocalHBase.admin().getDescriptor(TableName.valueOf("indexed"))
                .hasColumnFamily(Bytes.toBytes(HIndexUtils.INDEX_FAMILY)));
        LocalHBase.bulkLoad(new File(tmp.getRoot(), "out").getPath(), "indexed");
        assertEquals(Arrays.asList("alice_1"), LocalHBase.rows("indexed"));
        // The age is stored as the 4 bytes of the int 30, following the index's int type.
        assertArrayEquals(Bytes.toBytes(30), LocalHBase.scan("indexed").get("alice_1/f:age"));

        // Recreating the folder empties the out directory, so the second run writes HFiles into a
        // fresh location.
        tmp.delete();
        tmp.create();
        run = run("indexed", MAPPING);
        assertEquals(run.err, 0, run.code);
        // The second run must succeed without adding anything, since HIndexAdmin.addIndices throws
        // when an index name is already in the descriptor.
        assertEquals(indices, indices("indexed"));
    }

    @Test
    public void combinesTheBadLinesIntoOneFile() throws Exception {
        LocalHBase.createTable("indexed_bad", "f");
        File bad = new File(tmp.getRoot(), "bad");
        LocalHBase.Run run = run("indexed_bad", MAPPING, "-Dimport.skip.bad.lines=true",
                "-Dimport.bad.lines.output=" + bad);
        assertEquals(run.err, 0, run.code);
        // The run writes its bad lines into one subdirectory of the given directory; only the
        // first entry is checked.
        File runDir = bad.listFiles()[0];
        // Names starting with a dot are filtered out, so hidden side files do not count against
        // the single BADLINES file.
        assertEquals(Arrays.asList(ImportData.BADLINES), Arrays.asList(runDir.list((dir, name) -> !name.startsWith("."))));
        assertEquals("2,bob,-1,2.0\n3,carol\n",
                new String(Files.readAllBytes(new File(runDir, ImportData.BADLINES).toPath()), "UTF-8"));
    }

    @Test
    public void indexesACompositeQualifier() throws Exception {
        LocalHBase.createTable("indexed_composite", "f");
        String composite = "      <composite family=\"f\">\n"
                + "        <qualifier class=\"gen.NameAge\">na</qualifier>\n"
                + "        <columns><column>name</column><column>age</column></columns>\n"
                + "      </composite>\n    </qualifiers>";
        // The composite qualifier na, built from name and age, is inserted before the closing
        // qualifiers tag, and the idx_age index is pointed at na instead of age.
        LocalHBase.Run run = run("indexed_composite", MAPPING.replace("    </qualifiers>", composite)
                .replace(">age</qualifier></index_column>", ">na</qualifier></index_column>"));
        assertEquals(run.err, 0, run.code);
        assertEquals(2, indices("indexed_composite").size());
    }

    @Test
    public void indexesAQualifierWithoutTypeAsString() throws Exception {
        LocalHBase.createTable("indexed_untyped", "f");
        LocalHBase.Run run = run("indexed_untyped", MAPPING.replace(" type=\"String\">name", ">name"));
        assertEquals(run.err, 0, run.code);
        HIndexSpecification name = new HIndexSpecification("idx_name");
        name.addIndexColumn(new HColumnDescriptor("f"), "name", HIndexProtos.ColumnQualifier.ValueType.STRING);
        // Without a type attribute, the name index must equal a specification built with the
        // STRING value type.
        assertTrue(indices("indexed_untyped").stream().anyMatch(index -> name.equals(index.getFirst())));
    }

    private void assertRefused(String expected, LocalHBase.Run run) {
        // The captured standard error doubles as the assertion message, so a failure shows what
        // the tool printed.
        assertEquals(run.err, -1, run.code);
        assertTrue(run.err, run.err.contains("ERROR: " + expected));
    }

    @Test
    public void refusesBadIndicesAndArguments() throws Exception {
        LocalHBase.createTable("indexed_check", "f");
        assertRefused("Table [indexed_check] doesn't have one of index qualifier [f:score2]",
                run("indexed_check", MAPPING.replace(">age</qualifier></index_column>", ">score2</qualifier></index_column>")));
        assertRefused("Data error in the XML file. Illegal index column qualifier type specified.",
                run("indexed_check", MAPPING.replace("type=\"int\">age", "type=\"date\">age")));
        assertRefused("Indices defined is in wrong format.",
                run("indexed_check", MAPPING.replace("<indices>", "").replace("</indices>", "")));
        // ToolRunner takes out the two -D options, leaving extra, mapping, table and input: 4
        // arguments.
        assertRefused("Wrong number of arguments: 4", run("indexed_check", MAPPING, "extra"));
        // No refused run may have added an index, so every check happens before index creation.
        assertEquals(0, indices("indexed_check").size());
    }
}

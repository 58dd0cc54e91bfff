/*
 * Builds the JSON input files and the command-line arguments shared by the Spark tool tests, all
 * placed in a per-test temporary folder. The people method writes the file that the query reads,
 * args points the tool's output there, and assertFails accepts only an IllegalArgumentException
 * carrying the expected text.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Input and arguments of the Spark tool tests.
 */
public abstract class SparkToolTestBase {
    /**
     * Both arrays have 8 entries; the people method cycles through them by id.
     */
    static final String[] NAMES = {"alice", "bob", "carol", "dave", "erin", "frank", "gina", "hugo"};
    static final String[] CITIES = {"paris", "rome", "oslo", "lima", "kyiv", "bern", "riga", "faro"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * @return a query over a JSON file of people first to first + count - 1, each with the
     *         columns age (20 + id), city, id and name
     */
    protected String people(int first, int count) throws Exception {
        StringBuilder json = new StringBuilder();
        for (int id = first; id < first + count; id++) {
            // Ids past 8 get the id appended to the name, so id 9 becomes alice9 with age 29 in
            // paris. Each object sits on its own line.
            json.append(String.format("{\"id\":%d,\"name\":\"%s\",\"age\":%d,\"city\":\"%s\"}%n",
                    id, NAMES[(id - 1) % NAMES.length] + (id > NAMES.length ? id : ""), 20 + id,
                    CITIES[(id - 1) % CITIES.length]));
        }
        File file = LocalHBase.write(new File(tmp.getRoot(), "people" + first + ".json"), json.toString());
        // The query reads the file through Spark's json data source, using the path as the table
        // name.
        return "SELECT * FROM json.`" + file.getPath() + "`";
    }

    protected String[] args(String sql, String table, String rowkey, String... options) {
        // The 8 fixed slots hold -sql, -tb, -rc and -op with their values; copyOf pads the array
        // with nulls, which arraycopy then fills with the options.
        String[] args = Arrays.copyOf(new String[]{"-sql", sql, "-tb", table, "-rc", rowkey, "-op",
                new File(tmp.getRoot(), "out").getPath()}, 8 + options.length);
        System.arraycopy(options, 0, args, 8, options.length);
        return args;
    }

    protected static void assertFails(SparkBulkLoadTool tool, String message, String... args) throws Exception {
        try {
            tool.runTool(args);
            fail("no failure for " + Arrays.toString(args));
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}

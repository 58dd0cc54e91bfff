package com.huawei.hadoop.hbase.tools.bulkload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.tool.BulkLoadHFilesTool;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * The HBase of the tests: ZooKeeper, a master and a region server in this JVM on the local file
 * system, started once for all test classes, with helpers to run the tools and read tables.
 */
final class LocalHBase {
    private static HBaseTestingUtility util;
    private static Connection connection;

    private LocalHBase() {
    }

    static synchronized Configuration conf() throws Exception {
        if (util == null) {
            util = new HBaseTestingUtility();
            util.getConfiguration().set("hbase.master.info.port", "-1");
            util.getConfiguration().set("hbase.regionserver.info.port", "-1");
            util.startMiniZKCluster();
            util.startMiniHBaseCluster();
            connection = util.getConnection();
            // the Spark tools read the cluster's address from their own static configuration
            SparkBulkLoadTool.CONF.set("hbase.zookeeper.property.clientPort",
                    util.getConfiguration().get("hbase.zookeeper.property.clientPort"));
        }
        Configuration conf = HBaseConfiguration.create(util.getConfiguration());
        // the local job runner puts the shipped jars on the task class loader only when they are
        // named one by one, as conf/mapred-site.xml does for bin/run
        conf.setBoolean("mapreduce.client.libjars.wildcard", false);
        return conf;
    }

    static Admin admin() throws Exception {
        conf();
        return connection.getAdmin();
    }

    static void createTable(String name, String... families) throws Exception {
        TableDescriptorBuilder builder = TableDescriptorBuilder.newBuilder(TableName.valueOf(name));
        for (String family : families) {
            builder.setColumnFamily(ColumnFamilyDescriptorBuilder.of(family));
        }
        admin().createTable(builder.build());
    }

    /**
     * @return every cell of the table as "row/family:qualifier" to its value, the row and
     *         qualifier printed with Bytes.toStringBinary
     */
    static TreeMap<String, byte[]> scan(String name) throws Exception {
        conf();
        TreeMap<String, byte[]> cells = new TreeMap<>();
        try (Table table = connection.getTable(TableName.valueOf(name));
             ResultScanner scanner = table.getScanner(new Scan())) {
            for (Result result : scanner) {
                for (Cell cell : result.rawCells()) {
                    cells.put(Bytes.toStringBinary(CellUtil.cloneRow(cell)) + '/'
                            + Bytes.toString(CellUtil.cloneFamily(cell)) + ':'
                            + Bytes.toStringBinary(CellUtil.cloneQualifier(cell)), CellUtil.cloneValue(cell));
                }
            }
        }
        return cells;
    }

    static List<String> rows(String name) throws Exception {
        List<String> rows = new ArrayList<>();
        for (String cell : scan(name).keySet()) {
            String row = cell.substring(0, cell.indexOf('/'));
            if (!rows.contains(row)) {
                rows.add(row);
            }
        }
        return rows;
    }

    static void bulkLoad(String hfiles, String table) throws Exception {
        BulkLoadHFilesTool loader = new BulkLoadHFilesTool(conf());
        if (loader.run(new String[]{hfiles, table}) != 0) {
            throw new IOException("Bulk load of " + hfiles + " failed");
        }
    }

    /**
     * The outcome of a tool run: its return code and what it printed on standard error.
     */
    static final class Run {
        final int code;
        final String err;

        Run(int code, String err) {
            this.code = code;
            this.err = err;
        }
    }

    static Run run(Tool tool, String... args) throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream original = System.err;
        System.setErr(new PrintStream(err, true, "UTF-8"));
        try {
            int code = ToolRunner.run(conf(), tool, args);
            return new Run(code, err.toString("UTF-8"));
        } finally {
            System.setErr(original);
        }
    }

    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}

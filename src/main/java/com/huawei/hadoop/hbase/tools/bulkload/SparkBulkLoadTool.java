/*
 * Builds HBase HFiles from the result of a Spark SQL query and bulk loads them into a target
 * table. runTool parses and validates the options into instance fields, opens an HBase connection,
 * and either adds the column family to an existing table or samples the query's sorted rowkey
 * columns to choose split points and create a new table. It then runs the query again and turns
 * each row into a rowkey plus one cell per field. Those cells are partitioned and sorted by region
 * start keys or sampled keys, written as HFiles under a random directory below the output path,
 * and handed to BulkLoadHFilesTool. The output directory is removed afterwards on success, or on
 * failure when the keep-failed-dir setting is false.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.CellComparator;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.io.encoding.DataBlockEncoding;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.hbase.tool.BulkLoadHFilesTool;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hbase.thirdparty.org.apache.commons.cli.CommandLine;
import org.apache.hbase.thirdparty.org.apache.commons.cli.DefaultParser;
import org.apache.hbase.thirdparty.org.apache.commons.cli.HelpFormatter;
import org.apache.hbase.thirdparty.org.apache.commons.cli.Option;
import org.apache.hbase.thirdparty.org.apache.commons.cli.Options;
import org.apache.hbase.thirdparty.org.apache.commons.cli.ParseException;
import org.apache.hbase.thirdparty.org.apache.commons.collections4.CollectionUtils;
import org.apache.spark.Partitioner;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.serializer.KryoSerializer;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.ArrayType;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.MapType;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

/**
 * Implements Serializable because the anonymous Spark functions in its methods are inner classes
 * that capture the enclosing instance and read fields such as rowSeparatorStr, allRowColsAreStr
 * and forceToStr on the executors.
 */
public class SparkBulkLoadTool implements Serializable {

    private static final long serialVersionUID = -2685766666L;
    private static final Logger LOG = LoggerFactory.getLogger(SparkBulkLoadTool.class);
    /**
     * Shared static option set filled by addOptions; both parsing and printHelp read it.
     */
    protected static final Options OPTIONS = new Options();
    /**
     * The query is embedded as a parenthesised subquery in the sampling and schema SQL, so it has
     * to be valid in that position.
     */
    protected static final Option SQL_OPT = Option.builder("sql")
            .longOpt("export-sql")
            .desc("The sql execute by spark sql to extract data.")
            .hasArg(true)
            .numberOfArgs(1)
            .required(true)
            .type(String.class)
            .build();

    protected static final Option TABLE_NAME_OPT = Option.builder("tb")
            .longOpt("table")
            .desc("The target hbase table name.")
            .hasArg(true)
            .numberOfArgs(1)
            .required(true)
            .type(String.class)
            .build();

    /**
     * The name is parsed with Bytes.toBytesBinary, so escaped byte sequences in the argument
     * become raw bytes; defaults to DEFAULT_COLUMN_FAMILY_STR.
     */
    protected static final Option CF_OPT = Option.builder("cf")
            .longOpt("column-family")
            .desc("The column family of target hbase table.")
            .hasArg(true)
            .numberOfArgs(1)
            .required(false)
            .type(String.class)
            .build();

    protected static final String DEFAULT_COLUMN_FAMILY_STR = "info";

    /**
     * Applied only when the table or the family is created; the value must equal a
     * Compression.Algorithm constant name exactly, case included.
     */
    protected static final Option CF_COMPRESSION_OPT = Option.builder("comp")
            .longOpt("compression")
            .desc("The compression of target table column family when target table not exist.")
            .hasArg(true)
            .numberOfArgs(1)
            .required(false)
            .type(String.class)
            .build();

    protected static final String DEFAULT_CF_COMPRESSION = "SNAPPY";

    /**
     * Applied only when the table or the family is created; the value must equal a
     * DataBlockEncoding constant name exactly.
     */
    protected static final Option CF_DATABLOCK_ENCODING_OPT = Option.builder("enc")
            .longOpt("block-encoding")
            .desc("The data block encoding of target table column family when target table not exist.")
            .hasArg(true)
            .numberOfArgs(1)
            .required(false)
            .type(String.class)
            .build();

    protected static final String DEFAULT_CF_DATABLOCK_ENCODING = "FAST_DIFF";

    /**
     * Desired region count for a new table; checkAndGetRowCount lowers it when the query returns
     * too few rows.
     */
    protected static final Option REGION_NUMS_OPT = Option.builder("rn")
            .longOpt("region-nums")
            .desc("The region numbers of target hbase table when target table not exist.")
            .hasArg(true)
            .numberOfArgs(1)
            .required(false)
            .type(Integer.class)
            .build();

    /**
     * Split on commas without trimming, so each name must match a query column exactly.
     */
    protected static final Option ROWKEY_COLUMNS_OPT = Option.builder("rc")
            .longOpt("rowkey-columns")
            .desc("The rowkey column for hbase table, should be separated by commas.")
            .hasArg(true)
            .required(true)
            .type(String.class)
            .build();

    protected static final String DEFAULT_COLUMNS_SEPARATOR = ",";

    /**
     * Declared as Character, but processOptions reads it as a string and rejects any length other
     * than one.
     */
    protected static final Option ROWKEY_SEPARATOR_OPT = Option.builder("sp")
            .longOpt("rowkey-separator")
            .desc("The rowkey column value separator character for hbase table, default separator is '#' "
                    + "please ensure the separator character not in your data.")
            .hasArg(true)
            .required(false)
            .type(Character.class)
            .build();

    protected static final String DEFAULT_ROW_SEPARATOR = "#";

    /**
     * When set, rowkey columns are left out of the stored cells and can only be recovered from the
     * rowkey.
     */
    protected static final Option SKIP_STORE_ROWKEY_COL_OPT = Option.builder("sr")
            .longOpt("skip-store-rowcol")
            .desc("If this option exist, will skip store rowkey columns in hbase table cell, need parse it from rowkey.")
            .hasArg(false)
            .required(false)
            .build();

    protected static final int DEFAULT_MAX_SAMPLING_MULTIPLE = 10;

    /**
     * Multiplies regionNums to set how many rows are sampled; when above one and sampling ran, the
     * sampled keys rather than region start keys become the Spark partition boundaries, so one
     * region can receive several HFiles.
     */
    protected static final Option SAMPLING_MULTIPLE_OPT = Option.builder("sm")
            .longOpt("sampling-multiple")
            .desc("The sampling multiple, will create more hfiles in one region dir, must in range 1 to 10,"
                    + "The default value is 1.")
            .hasArg(true)
            .numberOfArgs(1)
            .required(false)
            .type(Integer.class)
            .build();

    /**
     * Parent directory only; processOptions appends a random UUID leaf, which is where the HFiles
     * are written and later deleted.
     */
    protected static final Option OUTPUT_PATH_OPT = Option.builder("op")
            .longOpt("output-path")
            .desc("The output path of hfiles.")
            .hasArg(true)
            .numberOfArgs(1)
            .required(true)
            .type(String.class)
            .build();

    /**
     * Makes sampling cast rowkey columns with string(), passes forceToStr to the value conversion,
     * and makes allRowColsAreStr return true.
     */
    protected static final Option FORCE_TO_STR_OPT = Option.builder("fts")
            .longOpt("force-to-str")
            .desc("Force convert all column values to string type then generate hfiles, "
                    + "Notice:If use this, could not use origin value filter to filter data.")
            .hasArg(false)
            .required(false)
            .build();

    /**
     * Arguments are the selected columns, the user query and the ORDER BY columns; for rowkey
     * columns a,b with forceToStr it yields SELECT string(a),string(b) from ( query ) ORDER BY
     * a,b.
     */
    protected static final String SAMPLING_SQL_FORMAT = "SELECT %s from ( %s ) ORDER BY %s";
    /**
     * Configuration key read in runTool's finally block; when true, a failed run leaves its output
     * directory in place.
     */
    public static final String KEEP_FAILED_DIR = "hbase.sparkbulkload.keep.failed.dir";
    public static final boolean DEFAULT_KEEP_FAILED_DIR = true;

    /**
     * Single static configuration used for the file system, the HBase connection, the HFile writer
     * and the bulk loader; initHFileFormatConf writes table settings into it before the export.
     */
    protected static final Configuration CONF = HBaseConfiguration.create();
    /**
     * Static, unlike the other parsed values, and set by processOptions.
     */
    protected static TableName tableName;
    protected byte[] columnFamily;
    protected String compressionStr;
    protected String dataBlockEncodingStr;
    protected Path outputPath;
    protected String sql;
    /**
     * Schema of the user query from getSchema; its field order supplies the column qualifiers.
     */
    protected StructType tableSchema;
    protected List<String> rowColumns;
    protected String rowSeparatorStr;
    protected boolean skipStoreRowCols;
    protected SparkSession sparkSession;
    /**
     * Stays 100 unless the option or checkAndGetRowCount changes it.
     */
    protected int regionNums = 100;
    protected int samplingMultiple = 1;
    /**
     * Selects which rowkey builder generateRowKeyByte uses; computed once in runTool after the
     * schema is known.
     */
    protected boolean allRowColsAreStr = false;
    protected boolean forceToStr = false;

    protected void addOptions() {
        OPTIONS.addOption(SQL_OPT);
        OPTIONS.addOption(TABLE_NAME_OPT);
        OPTIONS.addOption(CF_OPT);
        OPTIONS.addOption(CF_COMPRESSION_OPT);
        OPTIONS.addOption(CF_DATABLOCK_ENCODING_OPT);
        OPTIONS.addOption(REGION_NUMS_OPT);
        OPTIONS.addOption(ROWKEY_COLUMNS_OPT);
        OPTIONS.addOption(ROWKEY_SEPARATOR_OPT);
        OPTIONS.addOption(SKIP_STORE_ROWKEY_COL_OPT);
        OPTIONS.addOption(SAMPLING_MULTIPLE_OPT);
        OPTIONS.addOption(OUTPUT_PATH_OPT);
        OPTIONS.addOption(FORCE_TO_STR_OPT);
    }

    protected void printHelp() {
        HelpFormatter helpFormatter = new HelpFormatter();
        helpFormatter.printHelp(this.getClass().getName(), OPTIONS, true);
    }

    /**
     * Fills the instance fields from the parsed command line and throws IllegalArgumentException
     * or IOException on bad input, which parseArgs answers with a help printout before rethrowing.
     */
    protected void processOptions(CommandLine cmd) throws IOException {
        // Get mandatory arguments
        sql = cmd.getOptionValue(SQL_OPT);
        if (StringUtils.isEmpty(sql)) {
            throw new IllegalArgumentException("Sql is empty.");
        }

        String tableNameStr = cmd.getOptionValue(TABLE_NAME_OPT);
        // TableName.valueOf validates the name; a name without a namespace falls into the default
        // namespace.
        tableName = TableName.valueOf(tableNameStr);
        if (tableName.isSystemTable()) {
            throw new IllegalArgumentException("The target table should not be a system table.");
        }

        String columnFamilyStr = cmd.getOptionValue(CF_OPT, DEFAULT_COLUMN_FAMILY_STR);
        columnFamily = Bytes.toBytesBinary(columnFamilyStr);
        // Called for its validation of the family bytes; the returned value is not kept.
        ColumnFamilyDescriptorBuilder.isLegalColumnFamilyName(columnFamily);

        compressionStr = cmd.getOptionValue(CF_COMPRESSION_OPT, DEFAULT_CF_COMPRESSION);
        // Matched against enum names, so a lower-case snappy is rejected while SNAPPY is accepted.
        boolean supportedComp = Arrays.stream(Compression.Algorithm.values())
                .anyMatch(algorithm -> algorithm.name().equals(compressionStr));
        if (!supportedComp) {
            throw new IllegalArgumentException("The compression algorithm: " + compressionStr + " is not support.");
        }

        dataBlockEncodingStr = cmd.getOptionValue(CF_DATABLOCK_ENCODING_OPT, DEFAULT_CF_DATABLOCK_ENCODING);
        boolean supportedEncoding = Arrays.stream(DataBlockEncoding.values())
                .anyMatch(encoding -> encoding.name().equals(dataBlockEncodingStr));
        if (!supportedEncoding) {
            throw new IllegalArgumentException("The data block encoding: "
                    + dataBlockEncodingStr + " is not support.");
        }

        String regionNumsStr = cmd.getOptionValue(REGION_NUMS_OPT);
        if (regionNumsStr != null) {
            // A non-numeric value throws NumberFormatException, a subclass of
            // IllegalArgumentException, so parseArgs still prints help.
            regionNums = Integer.parseInt(regionNumsStr);
            if (regionNums <= 0) {
                throw new IllegalArgumentException("Region number should be positive.");
            }
        }

        String rowColumnsStr = cmd.getOptionValue(ROWKEY_COLUMNS_OPT);
        if (StringUtils.isEmpty(rowColumnsStr)) {
            throw new IllegalArgumentException("Rowkey columns is empty.");
        }
        // String.split drops trailing empty pieces, so a,b, yields [a, b], while a,,b keeps an
        // empty name that the later schema check rejects.
        rowColumns = Arrays.stream(rowColumnsStr.split(DEFAULT_COLUMNS_SEPARATOR)).collect(Collectors.toList());

        rowSeparatorStr = cmd.getOptionValue(ROWKEY_SEPARATOR_OPT, DEFAULT_ROW_SEPARATOR);
        if (rowSeparatorStr.length() != 1) {
            throw new IllegalArgumentException("RowSeparatorStr just only support one character.");
        }

        // Defaults to 1; the accepted range is 1 to DEFAULT_MAX_SAMPLING_MULTIPLE inclusive.
        samplingMultiple = Integer.parseInt(cmd.getOptionValue(SAMPLING_MULTIPLE_OPT, "1"));
        if (samplingMultiple > DEFAULT_MAX_SAMPLING_MULTIPLE  || samplingMultiple < 1) {
            throw new IllegalArgumentException("Sampling multiple must in range 1 to " + DEFAULT_MAX_SAMPLING_MULTIPLE
                    + ".");
        }

        skipStoreRowCols = cmd.hasOption(SKIP_STORE_ROWKEY_COL_OPT);

        forceToStr = cmd.hasOption(FORCE_TO_STR_OPT);

        //Use a random uuid as the leaf dir name of the output path
        outputPath = new Path(cmd.getOptionValue(OUTPUT_PATH_OPT), UUID.randomUUID().toString());
        // The UUID leaf normally does not exist; if it does, a non-empty directory aborts the run
        // and an empty one is deleted so the export starts from a missing directory.
        FileSystem fs = outputPath.getFileSystem(CONF);
        if (fs.exists(outputPath)) {
            FileStatus[] fileStatuses =  fs.listStatus(outputPath);
            if (!ArrayUtils.isEmpty(fileStatuses)) {
                throw new IOException("Output path is exist.");
            } else {
                clearOutPath(fs);
            }
        }
        LOG.warn("Target output path is {}.", outputPath);
    }

    /**
     * Registers the options, parses and validates; on any parse, I/O or argument error it prints
     * usage and rethrows the same exception.
     */
    protected void parseArgs(String[] args) throws ParseException, IOException {
        try {
            addOptions();
            DefaultParser parser = DefaultParser.builder().build();
            CommandLine cmd = parser.parse(OPTIONS, args);
            processOptions(cmd);

        } catch (ParseException | IOException | IllegalArgumentException e) {
            printHelp();
            throw e;
        }
    }

    /**
     * Order matters here: parseArgs must run first to set outputPath and tableName, the schema
     * must be read before rowkey columns are checked and allRowColsAreStr is computed, and the
     * table and family must exist before initHFileFormatConf reads their descriptor.
     */
    public void runTool(String[] args) throws ParseException, IOException {
        parseArgs(args);
        FileSystem fs = outputPath.getFileSystem(CONF);
        Connection hbaseConn = null;
        Admin admin = null;
        RegionLocator regionLocator = null;
        Table table = null;
        JavaSparkContext sparkContext = null;
        // Set only after doBulkload returns, so the finally block can tell success from failure.
        boolean loadSuccess = false;
        try {
            hbaseConn = ConnectionFactory.createConnection(CONF);
            admin = hbaseConn.getAdmin();
            boolean targetTableExist = isTargetTableExist(admin);
            // An existing table skips sampling and keeps its current splits; at most the column
            // family is added.
            if (targetTableExist) {
                //add column family to target table, in case the target column family not exists.
                //If the column family is exists, will not modify.
                addColumnFamilyIfNotExist(admin);
            }

            //Init spark context
            SparkConf sparkConf = new SparkConf()
                    .setAppName("SparkBulkloadTool_" + tableName.getNameAsString() + "_" + System.currentTimeMillis())
                    .set("spark.serializer", KryoSerializer.class.getCanonicalName())
                    .registerKryoClasses(new Class[] {ImmutableBytesWritable.class, KeyValue.class});
            // Uses the SparkConf above, which selects Kryo and registers the HBase key and cell
            // classes; getOrCreate can return a session that already exists in this JVM.
            sparkSession = SparkSession.builder()
                    .config(sparkConf)
                    .getOrCreate();
            sparkContext = JavaSparkContext.fromSparkContext(sparkSession.sparkContext());
            // Executors read the rowkey column list from this shared copy; it is destroyed after
            // the export.
            Broadcast<List<String>> rowColumnsBd = sparkContext.broadcast(rowColumns);

            // Runs the query with LIMIT 0 to get only its schema.
            tableSchema = getSchema();

            //Check the row columns if exists
            checkRowColumnExist();

            // Must follow getSchema because it inspects the field types in tableSchema.
            this.allRowColsAreStr = allRowColsAreStr();
            // Field names in query order; generateKvTuplesToWrite uses index i of this array as
            // the qualifier for the value at position i.
            Broadcast<String[]> fieldNamesArrayBd = sparkContext.broadcast(tableSchema.fieldNames());
            LOG.info("All row cols are string type: {}", allRowColsAreStr);


            //If the target table has been created, no need to sample.
            List<byte[]> sampledRowKeys = new ArrayList<>();
            // For a new table, sampling both sizes the regions and supplies the split points; for
            // an existing table sampledRowKeys stays empty.
            if (!targetTableExist) {
                //sampling row keys
                sampledRowKeys = samplingAndGetRowKeys(sparkContext, rowColumnsBd);
                //create table with sampling keys.
                List<byte[]> splitPoints = getSplitPoints(sampledRowKeys);
                createTargetTable(admin, splitPoints);
            }
            regionLocator = hbaseConn.getRegionLocator(tableName);
            byte[][] rowKeysForPartition;
            // With a multiple above one, partitions follow the denser sampled keys, for example 29
            // keys for regionNums 10 and multiple 3, so about three partitions and HFiles per
            // region; otherwise there is one partition per region.
            if (samplingMultiple > 1 && !sampledRowKeys.isEmpty()) {
                rowKeysForPartition = sampledRowKeys.toArray(new byte[sampledRowKeys.size()][]);
            } else {
                // Start keys come from the live table, so they reflect an existing table's own
                // splits.
                rowKeysForPartition = regionLocator.getStartKeys();
            }
            //Init hfile conf
            initHFileFormatConf(admin);

            //Export cf's data to hfiles
            exportDataByFieldOrder(sparkContext, rowKeysForPartition, rowColumnsBd, fieldNamesArrayBd);
            // Safe to release here because saveAsNewAPIHadoopFile is an action that returns only
            // after the job has finished.
            rowColumnsBd.destroy();
            fieldNamesArrayBd.destroy();
            table = hbaseConn.getTable(tableName);
            // Use bulkload tool to do load.
            doBulkload(admin, table, regionLocator);
            loadSuccess = true;
        } finally {
            //Delete the output dir on success, or on failure when keeping failed dirs is disabled.
            if (loadSuccess || !CONF.getBoolean(KEEP_FAILED_DIR, DEFAULT_KEEP_FAILED_DIR)) {
                clearOutPath(fs);
            }
            // Commons IO's IOUtils.close skips null entries, so resources never opened before an
            // exception are passed as null and ignored.
            IOUtils.close(table, regionLocator, admin, hbaseConn, fs, sparkSession, sparkContext);
        }
    }

    /**
     * Thins the sampled keys to at most regionNums - 1 split points by taking every interval-th
     * key. Example: 95 keys and regionNums 10 give interval 95 / 9 = 10, picking indexes 0, 10,
     * ..., 90 (10 keys), then the first is dropped to keep 9 split points for 10 regions.
     */
    protected List<byte[]> getSplitPoints(List<byte[]> sampledRowKeys) {
        List<byte[]> splitPoints = new ArrayList<>();
        // Math.max keeps the divisor at least 1 when regionNums is 1.
        int interval = sampledRowKeys.size() / Math.max(regionNums - 1, 1);
        // With 5 sampled keys and regionNums 10 the interval is 0 and all 5 keys become split
        // points; an empty list likewise comes back empty and the table is created without splits.
        if (interval == 0) {
            // Fewer sampled keys than needed split points, use all sampled keys
            return sampledRowKeys;
        }

        for (int i = 0; i < sampledRowKeys.size(); i = i + interval) {
            splitPoints.add(sampledRowKeys.get(i));
        }

        // Keep at most (region nums - 1) split points, skipping the first one
        if (splitPoints.size() >= regionNums) {
            // Example: 10 keys and regionNums 4 give interval 3, picks 0, 3, 6, 9, then this keeps
            // indexes 1 to 3 as 3 split points; the result is a view of the list built above.
            splitPoints = splitPoints.subList(1, regionNums);
        }

        return splitPoints;
    }

    /**
     * Decides between incremental mode, which reuses the table, and full mode, which samples and
     * creates it.
     */
    protected boolean isTargetTableExist(Admin admin) throws IOException {
        if (admin.tableExists(tableName)) {
            LOG.info("Table {} exists, it is a incremental import task.", tableName);
            return true;
        } else {
            LOG.info("Table {} does not exist, it is a full import task.", tableName);
            return false;
        }
    }

    /**
     * Adds the family with the parsed compression and encoding; an existing family is left as it
     * is, so those options do not apply to it.
     */
    protected void addColumnFamilyIfNotExist(Admin admin) throws IOException {
        TableDescriptor tbd = admin.getDescriptor(tableName);
        if (!tbd.hasColumnFamily(columnFamily)) {
            admin.addColumnFamily(tableName, generateColumnFamilyDesc());
            LOG.info("ColumnFamily {} not exists, added it.", Bytes.toString(columnFamily));
        }
    }

    /**
     * Counting runs a Spark job over the sampling query. Zero rows aborts with IOException. When
     * rows do not exceed regionNums, regionNums becomes count - 1 with a floor of 1: 50 rows and
     * 100 regions give 49, a single row gives 1.
     */
    protected long checkAndGetRowCount(Dataset<Row> rows) throws IOException {
        long count = rows.count();
        LOG.info("Total data has {} rows.", count);
        if (count == 0) {
            LOG.warn("Query result is empty, skip bulkload, please check sql.");
            throw new IOException("Query result is empty.");
        }

        if (count <= regionNums) {
            regionNums = Math.max(1, (int) count - 1);
            LOG.warn("The target region nums is bigger than data row count, set target region nums to {}.", regionNums);
        }
        return count;
    }

    /**
     * Picks evenly spaced rowkeys from the rows sorted by rowkey columns. Example: 1000 rows,
     * regionNums 10 and multiple 1 give 10 sampling points and interval 1000 / 9 = 111, selecting
     * indexes 111, 222, ..., 999 for 9 keys; multiple 3 gives 30 points, interval 34 and 29 keys.
     */
    protected List<byte[]> samplingAndGetRowKeys(JavaSparkContext sparkContext, Broadcast<List<String>> rowColumnsBd)
            throws IOException {
        long samplingStart = System.currentTimeMillis();
        Dataset<Row> rows = executeSamplingSQL(sparkSession, rowColumns);
        long count = checkAndGetRowCount(rows);

        List<byte[]> rowKeys = new ArrayList<>();
        // The product is computed in long and capped at the row count before the int cast.
        int regionNumsForSampling = (int) Math.min(count, (long) regionNums * samplingMultiple);
        // A cap above Integer.MAX_VALUE wraps negative on the cast, which is caught here.
        if (regionNumsForSampling < 0) {
            throw new IOException("Too many sampling points.");
        }

        // With one or fewer sampling points nothing is collected and an empty list is returned, so
        // the new table gets no split points.
        if (regionNumsForSampling > 1) {
            long samplingInterval = count / (regionNumsForSampling - 1);
            // Happens only with exactly two sampling points; without halving, only index 0 would
            // satisfy the modulus and it is excluded. Example: 100 rows and 2 points give interval
            // 50 and one key at index 50.
            if (samplingInterval == count) {
                samplingInterval = count / 2;
            }
            LOG.info("Sampling table:{}, samplingInterval = {}.", tableName, samplingInterval);

            Broadcast<Long> samplingIntervalBd = sparkContext.broadcast(samplingInterval);
            // zipWithIndex numbers rows in the order of the sorted sampling query, so the selected
            // indexes are spread across the rowkey column order.
            rowKeys = rows.javaRDD()
                    .zipWithIndex()
                    .filter(new Function<Tuple2<Row, Long>, Boolean>() {
                        @Override
                        public Boolean call(Tuple2<Row, Long> rowLongTuple) {
                            //Skip the first data, not a good split point.
                            return rowLongTuple._2 != 0
                                    && rowLongTuple._2 % samplingIntervalBd.value() == 0;
                        }
                    })
                    .map(new Function<Tuple2<Row, Long>, byte[]>() {
                        @Override
                        public byte[] call(Tuple2<Row, Long> rowLongTuple) {
                            // Sampled keys are built by the same method as the exported rowkeys,
                            // so split points take the same byte form as real rowkeys.
                            return generateRowKeyByte(rowLongTuple._1, rowColumnsBd.value(),
                                    rowSeparatorStr, allRowColsAreStr);
                        }
                    })
                    .collect();
            samplingIntervalBd.destroy();
            // Possible when the filter matches no row; an empty sample aborts the run.
            if (CollectionUtils.isEmpty(rowKeys)) {
                LOG.warn("Sampling result is empty, skip bulkload.");
                throw new IOException("Sampling result is empty.");
            }
        }
        LOG.info("Sampling finished, cost {} ms.", (System.currentTimeMillis() - samplingStart));
        return rowKeys;
    }

    /**
     * ORDER BY always uses the raw columns, so with forceToStr rows are sorted by their original
     * values while the selected values are strings.
     */
    protected Dataset<Row> executeSamplingSQL(SparkSession sparkSession, Collection<String> rowColumns) {
        String samplingSql;
        String rowColListStr = String.join(DEFAULT_COLUMNS_SEPARATOR, rowColumns);
        if (forceToStr) {
            List<String> strRowColumns = rowColumns.stream()
                    .map(col -> "string(" + col + ")").collect(Collectors.toList());
            String strRowColumnsStr = String.join(DEFAULT_COLUMNS_SEPARATOR, strRowColumns);
            samplingSql = String.format(SAMPLING_SQL_FORMAT, strRowColumnsStr, sql, rowColListStr);
        } else {
            samplingSql = String.format(SAMPLING_SQL_FORMAT, rowColListStr, sql, rowColListStr);
        }
        LOG.info("Sampling sql = {}", samplingSql);
        return sparkSession.sql(samplingSql);
    }

    protected StructType getSchema() {
        // LIMIT 0 lets Spark resolve the schema without returning rows.
        String samplingOnelineSql = "select * from ( " + sql + " ) LIMIT 0";
        LOG.info("Sampling oneline sql = {}", samplingOnelineSql);
        return sparkSession.sql(samplingOnelineSql).schema();
    }

    /**
     * StructType.fieldIndex throws IllegalArgumentException for a name missing from the schema,
     * which aborts runTool before any sampling.
     */
    protected void checkRowColumnExist() {
        for (String rowCol : rowColumns) {
            tableSchema.fieldIndex(rowCol);
        }
    }

    /**
     * True when forceToStr is set or every rowkey column is a string or a type listed in
     * needConvertToStr; one rowkey column of, say, integer or binary type makes it false.
     */
    protected boolean allRowColsAreStr() {
        if (forceToStr) {
            LOG.info("forceToStr is true, all row cols will convert to string type.");
            return true;
        }
        StructField[] fields = tableSchema.fields();
        for (StructField field : fields) {
            DataType dataType = field.dataType();
            if (rowColumns.contains(field.name())) {
                if (dataType.sameType(DataTypes.StringType) || needConvertToStr(dataType)) {
                    continue;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean needConvertToStr(DataType dataType) {
        // Types that are treated as string when building the rowkey.
        return dataType.sameType(DataTypes.CalendarIntervalType)
                || dataType.sameType(DataTypes.TimestampType)
                || dataType.sameType(DataTypes.DateType)
                || dataType instanceof ArrayType
                || dataType instanceof MapType
                || dataType instanceof StructType;
    }

    /**
     * Creates the namespace first when it is missing, then the table with one family built from
     * the parsed options, pre-split when split points are given.
     */
    protected void createTargetTable(Admin admin, List<byte[]> splitStrPoints) throws IOException {
        String namespace = tableName.getNamespaceAsString();
        String[] namespaces = admin.listNamespaces();


        //Create namespace if not exist.
        if (!ArrayUtils.contains(namespaces, namespace)) {
            NamespaceDescriptor namespaceDescriptor = NamespaceDescriptor.create(namespace).build();
            admin.createNamespace(namespaceDescriptor);
        }

        TableDescriptor tableDescriptor = TableDescriptorBuilder.newBuilder(tableName)
                .setColumnFamily(generateColumnFamilyDesc())
                .build();

        // An empty or null list creates the table with a single region.
        if (CollectionUtils.isNotEmpty(splitStrPoints)) {
            byte[][] splitKeyArray = splitStrPoints.toArray(new byte[splitStrPoints.size()][]);
            admin.createTable(tableDescriptor, splitKeyArray);
        } else {
            admin.createTable(tableDescriptor);
        }
        LOG.info("Create Table {} success.", tableName);
    }

    /**
     * Serves both new tables and a family added to an existing table; the strings were checked
     * against the enum names in processOptions, so valueOf does not fail here.
     */
    protected ColumnFamilyDescriptor generateColumnFamilyDesc() {
        ColumnFamilyDescriptorBuilder columnFamilyDescriptorBuilder =
                ColumnFamilyDescriptorBuilder.newBuilder(columnFamily);
        columnFamilyDescriptorBuilder.setCompressionType(Compression.Algorithm.valueOf(compressionStr));
        columnFamilyDescriptorBuilder.setDataBlockEncoding(DataBlockEncoding.valueOf(dataBlockEncodingStr));
        return columnFamilyDescriptorBuilder.build();
    }

    /**
     * Export data by region partitioner.
     * @param sparkContext spark context
     */
    private void exportDataByFieldOrder(JavaSparkContext sparkContext, byte[][] startKeys,
                                        Broadcast<List<String>> rowColumnsBd, Broadcast<String[]> fieldNamesArrayBd) {
        // Runs the user query again, maps each row to its rowkey and a list of field values,
        // shuffles by RegionPartitioner with unsigned byte sorting, expands each row into cells
        // sorted by qualifier, and writes them through HFileOutputFormat2, whose HFile writer
        // needs cells in sorted order.
        long exportStart = System.currentTimeMillis();
        // The constructor sorts startKeys in place; there is one partition per key.
        RegionPartitioner regionPartitioner = new RegionPartitioner(startKeys);
        Broadcast<byte[]> columnFamilyBd = sparkContext.broadcast(this.columnFamily);
        Broadcast<KVComparator> kvComparatorBd = sparkContext.broadcast(new KVComparator());
        Broadcast<ByteArrayComparator> byteArrayComparatorBd = sparkContext.broadcast(new ByteArrayComparator());
        // The full query runs here, separately from the schema and sampling queries.
        JavaRDD<Row> rowRDD = sparkSession.sql(sql).javaRDD();
        JavaPairRDD<byte[], List<byte[]>> keyValueBytePairRDD = rowRDD.flatMapToPair(
                new PairFlatMapFunction<Row, byte[], List<byte[]>>() {
                    @Override
                    public Iterator<Tuple2<byte[], List<byte[]>>> call(Row row) throws Exception {
                        byte[] rowKey = generateRowKeyByte(row, rowColumnsBd.value(),
                                rowSeparatorStr, allRowColsAreStr);
                        // One entry per query field in field order, with null for rowkey columns
                        // when skipStoreRowCols is set.
                        List<byte[]> values = generateByteArrayValueList(row, rowColumnsBd.value(), skipStoreRowCols);
                        return Lists.newArrayList(Tuple2.apply(rowKey, values)).iterator();
                    }
                });

        // Sorting by unsigned byte order within each partition gives the row order HBase expects,
        // and each partition covers one contiguous key range.
        JavaPairRDD<byte[], List<byte[]>> sortedKeyValueBytePairRDD =
                keyValueBytePairRDD.repartitionAndSortWithinPartitions(
                        regionPartitioner, byteArrayComparatorBd.value());

        JavaPairRDD<ImmutableBytesWritable, KeyValue> sortedKeyValueByteWritablePairRDD =
                sortedKeyValueBytePairRDD.flatMapToPair(
                        new PairFlatMapFunction<Tuple2<byte[], List<byte[]>>, ImmutableBytesWritable, KeyValue>() {
                    @Override
                    public Iterator<Tuple2<ImmutableBytesWritable, KeyValue>> call(Tuple2<byte[], List<byte[]>> kvTuples)
                        throws Exception{
                        List<Tuple2<ImmutableBytesWritable, KeyValue>> kvTuplesToWrite =
                                generateKvTuplesToWrite(kvTuples, columnFamilyBd.value(), fieldNamesArrayBd.value());
                        // All tuples here share one rowkey, so this sort orders the row's cells by
                        // qualifier for the HFile writer.
                        kvTuplesToWrite.sort(kvComparatorBd.value());
                        return kvTuplesToWrite.iterator();
                    }
                });
        // HFileOutputFormat2 writes one subdirectory per column family under outputPath, using the
        // compression, encoding and table name placed in CONF.
        sortedKeyValueByteWritablePairRDD.saveAsNewAPIHadoopFile(outputPath.toString(),
                ImmutableBytesWritable.class, KeyValue.class, HFileOutputFormat2.class, CONF);
        columnFamilyBd.destroy();
        kvComparatorBd.destroy();
        byteArrayComparatorBd.destroy();
        LOG.info("Export finished, cost {} ms.", (System.currentTimeMillis() - exportStart));
    }

    /**
     * Value i is paired with qualifier fieldNamesArray[i] and null values produce no cell, so
     * values and names must be in the same order and the name array at least as long as the value
     * list.
     */
    protected static List<Tuple2<ImmutableBytesWritable, KeyValue>> generateKvTuplesToWrite(
            Tuple2<byte[], List<byte[]>> kvTuples, byte[] columnFamily, String[] fieldNamesArray) {
        List<Tuple2<ImmutableBytesWritable, KeyValue>> kvTuplesToWrite = new ArrayList<>();
        byte[] rowKeyBytes = kvTuples._1;
        ImmutableBytesWritable rowKeyBytesWritable = new ImmutableBytesWritable(rowKeyBytes);
        List<byte[]> valueBytesList = kvTuples._2;
        int valueBytesListSize = valueBytesList.size();
        for (int i = 0; i < valueBytesListSize; i++) {
            byte[] valueBytes = valueBytesList.get(i);
            if (valueBytes != null) {
                KeyValue keyValue = new KeyValue(rowKeyBytes, columnFamily,
                        Bytes.toBytes(fieldNamesArray[i]), valueBytes);
                kvTuplesToWrite.add(Tuple2.apply(rowKeyBytesWritable, keyValue));
            }
        }
        return kvTuplesToWrite;
    }

    /**
     * Returns exactly one entry per row field, keeping positions aligned with the schema field
     * names.
     */
    protected List<byte[]> generateByteArrayValueList(Row row, List<String> rowColumns, boolean skipStoreRowCols) {
        // Build hbase columns
        int rowSize = row.size();
        String[] fieldNames = row.schema().fieldNames();
        List<byte[]> keyValues = new ArrayList<>();

        for (int i = 0; i < rowSize; i++) {
            String fieldName = fieldNames[i];
            byte[] value = null;
            //If the option skip_store_rowkey_col is true, and the field is rowkey column,
            //then put null to value, else put column real value.
            if (!skipStoreRowCols || !rowColumns.contains(fieldName)) {
                value = SparkBulkLoadUtils.convertRowValueToByteArray(row, i, forceToStr);
            }
            keyValues.add(value);
        }

        return keyValues;
    }

    /**
     * Both branches build a byte rowkey from the named columns and the one-character separator;
     * the string path takes the separator as a String, the other as its UTF-8 bytes.
     */
    protected byte[] generateRowKeyByte(Row row, List<String> rowColumns,
                                        String rowSeparatorStr, boolean allRowColsAreStr) {
        if (allRowColsAreStr) {
            return SparkBulkLoadUtils.generateRowkeyFromStringCols(row, rowColumns, rowSeparatorStr);
        } else {
            return SparkBulkLoadUtils.generateRowkey(row, rowColumns,
                    rowSeparatorStr.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Orders cells first by the wrapped rowkey, then by HBase's cell order, which covers family,
     * qualifier, timestamp and type.
     */
    protected static class KVComparator implements Comparator<Tuple2<ImmutableBytesWritable, KeyValue>>, Serializable {

        private static final long serialVersionUID = -268576669066L;

        @Override
        public int compare(Tuple2<ImmutableBytesWritable, KeyValue> o1, Tuple2<ImmutableBytesWritable, KeyValue> o2) {
            int compareRowKey = o1._1.compareTo(o2._1);
            if (compareRowKey != 0) {
                return compareRowKey;
            }

            return CellComparator.getInstance().compare(o1._2, o2._2);
        }
    }

    /**
     * Wraps Bytes.BYTES_COMPARATOR, an unsigned byte order, in a Serializable class so it can be
     * broadcast and handed to the shuffle.
     */
    protected static class ByteArrayComparator implements Comparator<byte[]>, Serializable {
        private static final long serialVersionUID = -26857666906612L;

        @Override public int compare(byte[] o1, byte[] o2) {
            return Bytes.BYTES_COMPARATOR.compare(o1, o2);
        }
    }

    /**
     * Sends each rowkey to the partition of the greatest start key not above it.
     */
    protected static class RegionPartitioner extends Partitioner implements Serializable {
        private static final long serialVersionUID = 26850006906612L;
        private final byte[][] startKeys;

        /**
         * Input startKeys
         * @param startKeys region start keys
         */
        public RegionPartitioner(byte[][] startKeys) {
            this.startKeys = startKeys;
            // Arrays.sort reorders the caller's array itself rather than a copy.
            Arrays.sort(this.startKeys, Bytes.BYTES_COMPARATOR);
        }

        @Override
        public int numPartitions() {
            return startKeys.length;
        }

        @Override
        public int getPartition(Object rowKeyObj) {
            // A single start key means a single partition.
            if (startKeys.length == 1) {
                return 0;
            }
            byte[] rowKey;
            if (rowKeyObj instanceof ImmutableBytesWritable) {
                rowKey = ((ImmutableBytesWritable)rowKeyObj).get();
            } else if (rowKeyObj instanceof byte[]) {
                rowKey = (byte[]) rowKeyObj;
            } else {
                throw new IllegalArgumentException("RowKeyObj must be instanceof ImmutableBytesWritable or byte[].");
            }
            // binarySearch relies on the sorted order set in the constructor.
            int idx = Arrays.binarySearch(startKeys, rowKey, Bytes.BYTES_COMPARATOR);

            // No exact match: use the partition whose start key precedes the row key
            if (idx < 0) {
                // For insertion point p, binarySearch returns -p - 1, so this gives p - 1.
                // Example: start keys "", b, d and key c give p = 2 and partition 1.
                idx = -1 * idx - 2;
            }
            // Keys below the first start key yield -1, as can happen with sampled keys that lack
            // an empty first key, and are clamped to partition 0.
            return Math.max(idx, 0);
        }
    }

    /**
     * Copies the family's actual compression and encoding, which for an existing family may differ
     * from the options, and the table name into CONF for the HFile writer; needs the table and
     * family to exist already.
     */
    protected void initHFileFormatConf(Admin admin) throws IOException {
        TableDescriptor tableDescriptor = admin.getDescriptor(tableName);
        ColumnFamilyDescriptor columnFamilyDescriptor = tableDescriptor.getColumnFamily(columnFamily);
        CONF.set("hbase.mapreduce.hfileoutputformat.compression",
                columnFamilyDescriptor.getCompressionType().getName());
        CONF.set("hbase.mapreduce.hfileoutputformat.datablock.encoding",
                columnFamilyDescriptor.getDataBlockEncoding().name());
        CONF.set("hbase.mapreduce.hfileoutputformat.table.name", tableName.getNameAsString());
    }

    /**
     * Moves the HFiles under outputPath into the table's regions using the shared CONF.
     */
    private void doBulkload(Admin admin, Table table, RegionLocator regionLocator) throws IOException {
        long loadStartTime = System.currentTimeMillis();
        BulkLoadHFilesTool loader = new BulkLoadHFilesTool(CONF);
        LOG.info("Loading HFiles for {} from {}", tableName, outputPath);
        loader.doBulkLoad(outputPath, admin, table, regionLocator);
        LOG.info("Incremental load complete for table={}, cost {} ms.",
                tableName, (System.currentTimeMillis() - loadStartTime));
    }

    /**
     * Recursively deletes the output directory when present; only IOException is caught and
     * logged, so a cleanup error of that kind does not replace the run's own outcome.
     */
    protected void clearOutPath(FileSystem fs) {
        try {
            if (fs.exists(outputPath)) {
                fs.delete(outputPath, true);
                LOG.info("Clear output dir {} success.", outputPath);
            }
        } catch (IOException e) {
            LOG.warn("Clear output dir failed.", e);
        }
    }

    /**
     * Arguments go straight to runTool, and its exceptions propagate out of main.
     */
    public static void main(String[] args) throws ParseException, IOException {
        SparkBulkLoadTool sparkBulkLoadTool = new SparkBulkLoadTool();
        sparkBulkLoadTool.runTool(args);
    }

}

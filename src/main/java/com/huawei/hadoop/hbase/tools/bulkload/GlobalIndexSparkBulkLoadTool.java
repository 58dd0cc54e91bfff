/*
 * Exports the rows of a Spark SQL query as HFiles for one HBase data table and for each of its
 * global index tables, then bulk loads them, data table first. runTool parses the options and
 * opens HBase and Spark. For a new table it creates the table and its indexes, pre-split with keys
 * sampled from the data; for an existing table it picks the indexes that are in a usable state.
 * Each source row becomes one (row key, field values) pair. That cached RDD is partitioned by
 * region boundaries and written as data table HFiles, then re-keyed per index and written to one
 * directory per index. The output path is cleared after a successful load, and after a failed one
 * unless keeping failed output is enabled.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.hindex.global.GlobalIndexAdmin;
import org.apache.hadoop.hbase.hindex.global.TableIndices;
import org.apache.hadoop.hbase.hindex.global.cache.IndexMaintainer;
import org.apache.hadoop.hbase.hindex.global.common.ColumnQualifier;
import org.apache.hadoop.hbase.hindex.global.common.Constants;
import org.apache.hadoop.hbase.hindex.global.common.GlobalIndexClientUtils;
import org.apache.hadoop.hbase.hindex.global.common.HIndexSpecification;
import org.apache.hadoop.hbase.hindex.global.common.IndexState;
import org.apache.hadoop.hbase.hindex.global.common.ValueType;
import org.apache.hadoop.hbase.hindex.global.impl.GlobalIndexClient;
import org.apache.hadoop.hbase.hindex.global.util.ByteArrayBuilder;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.io.encoding.DataBlockEncoding;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.hbase.regionserver.BloomType;
import org.apache.hadoop.hbase.tool.BulkLoadHFilesTool;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hbase.thirdparty.com.google.common.util.concurrent.ThreadFactoryBuilder;
import org.apache.hbase.thirdparty.org.apache.commons.cli.CommandLine;
import org.apache.hbase.thirdparty.org.apache.commons.cli.DefaultParser;
import org.apache.hbase.thirdparty.org.apache.commons.cli.Option;
import org.apache.hbase.thirdparty.org.apache.commons.cli.ParseException;
import org.apache.hbase.thirdparty.org.apache.commons.collections4.CollectionUtils;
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
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.storage.StorageLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

/**
 * Tool to export HFile for a data table and its global index tables.
 */
public class GlobalIndexSparkBulkLoadTool extends SparkBulkLoadTool {
    private static final long serialVersionUID = -2685788866L;
    private static final Logger LOG = LoggerFactory.getLogger(GlobalIndexSparkBulkLoadTool.class);
    /**
     * The value is a list of name=>col,col entries joined by '#'. For a new table each entry
     * defines an index over columns of the -cf family; giving any index option for an existing
     * table makes parseIndices fail.
     */
    private static final Option IDX_TO_ADD_OPT = Option.builder("ita")
                                                       .longOpt("indexspecs-to-add")
                                                       .desc("To Add Indices when table is created, use commas to "
                                                               + "separate index column names, and use # to separate indexes."
                                                               + "Example: if the index not exist: 'IDX1=>q1,q2#IDX2=>q2,q3'"
                                                               + "if the index exist, will ignore the index spec define, could specify like: 'IDX1#IDX2'"
                                                               + "if not specify index, will use all exist index, if there no index exist, will failed,"
                                                               + "please use SparkBulkLoadTool instead.")
                                                       .hasArg(true).numberOfArgs(1).required(false).type(String.class)
                                                       .build();
    /**
     * Parsed only for a new table and after -ita, so every index named here must already be
     * defined there. The listed columns become covered columns of the -cf family.
     */
    private static final Option IDX_COVERED_TO_ADD_OPT = Option.builder("ic")
                                                           .longOpt("indexspecs-covered")
                                                           .desc("To Add Indices with coveredColumns, use commas to "
                                                                   + "separate index column names, and use # to separate "
                                                                   + "indexes, if the target table exist, will ignore the cover-column define. "
                                                                   + "Example: 'IDX1=>q2,q3#IDX2=>q4,q5'")
                                                           .hasArg(true).numberOfArgs(1).required(false)
                                                           .type(String.class).build();
    /**
     * The value is a '#'-separated list of index names defined by -ita; each named index gets the
     * -cf family as a covered family.
     */
    private static final Option IDX_COVERED_FAMILY_TO_ADD_OPT = Option.builder("icf")
                                                           .longOpt("indexspecs-covered-family")
                                                           .desc("To Add Indices with coveredFamilies, the family specify by "
                                                                   + CF_OPT.getArgName() + ".use # to separate "
                                                                   + "indexes, if the target table exist, will ignore the covered-family define. "
                                                                   + "Example: 'IDX1#IDX2'")
                                                           .hasArg(false).numberOfArgs(1).required(false)
                                                           .type(String.class).build();

    /**
     * The value is a '#'-separated list of index names defined by -ita; each is marked as covering
     * all columns, so generateIndexDataKeyValue copies every non-null field into its index rows.
     */
    private static final Option IDX_COVERED_ALL_COLUMN_TO_ADD_OPT = Option.builder("icaf")
                                                                        .longOpt("indexspecs-covered-all-family")
                                                                        .desc("To add Indices with coveredAllColumns, "
                                                                                + "use commas to separate, "
                                                                                + "if the index exist, will ignore the cover covered-all-family define."
                                                                                + " example: 'IDX1#DX2'")
                                                                        .hasArg(true).numberOfArgs(1).required(false)
                                                                        .type(String.class).build();

    /**
     * '#' separates index entries and '=>' separates an index name from its column list, as in
     * 'IDX1=>q1,q2#IDX2=>q3'.
     */
    private static final String DEFAULT_INDEX_SEPARATOR = "#";
    private static final String DEFAULT_INDEX_PAIR_SEPARATOR = "=>";
    /**
     * Kept after parsing because parseIndices reads the index options later in runTool, once the
     * query schema is known.
     */
    private CommandLine cmd;
    /**
     * Per index name, the sorted boundary row keys given to that index's RegionPartitioner. Filled
     * from sampling for a new table, or from region start keys by generateRowKeysForPartition.
     */
    private final Map<String, byte [][]> indexesRowKeysForPartitionMap = new HashMap<>(5);
    /**
     * Boundary row keys for partitioning data table rows. Holds the sampled keys for a new table
     * and stays null for an existing one until generateRowKeysForPartition fills it with region
     * start keys.
     */
    byte [][] dataTableRowKeysForPartition;
    /**
     * HFile output directory of the data table, set in processOptions and loaded first by
     * doBulkLoad.
     */
    private Path dataTablePath = null;
    /**
     * Per index name, its HFile output directory under the output path. doBulkLoad loads exactly
     * the entries of this map, so it must match the indexes that were exported.
     */
    private Map<String, Path> indexTablePathMap = new HashMap<>(5);

    // One timestamp shared by all cells written in this export.
    private final long cellTime = System.currentTimeMillis();

    /**
     * Options must be registered before parsing. Any parse, IO or argument error prints the usage
     * text and is rethrown unchanged to the caller.
     */
    @Override
    protected void parseArgs(String[] args) throws ParseException, IOException {
        try {
            addOptions();
            DefaultParser parser = DefaultParser.builder().build();
            cmd = parser.parse(OPTIONS, args);
            processOptions(cmd);
        } catch (ParseException | IOException | IllegalArgumentException e) {
            printHelp();
            throw e;
        }
    }

    @Override
    protected void addOptions() {
        super.addOptions();
        OPTIONS.addOption(IDX_TO_ADD_OPT);
        OPTIONS.addOption(IDX_COVERED_TO_ADD_OPT);
        OPTIONS.addOption(IDX_COVERED_FAMILY_TO_ADD_OPT);
        OPTIONS.addOption(IDX_COVERED_ALL_COLUMN_TO_ADD_OPT);
    }

    @Override
    protected void processOptions(CommandLine cmd) throws IOException {
        super.processOptions(cmd);
        // ':' is replaced so that a namespaced table such as 'ns:t' writes to a directory named
        // 'ns_t'. parseIndices appends '_' and the index name for index directories, giving for
        // example 'ns_t_IDX1'.
        dataTablePath = new Path(this.outputPath, tableName.getNameAsString().replaceAll(":", "_"));
    }

    /**
     * Fills indexesMap, keyed by index name, with the indexes to export and derives one output
     * directory per index. tableSchema must already be set, because column existence and types are
     * checked against it.
     */
    protected void parseIndices(GlobalIndexAdmin iAdmin, boolean dataTableExist,
            Map<String, HIndexSpecification> indexesMap)
            throws IllegalArgumentException, IOException {
        String indexesOptValueToAdd = cmd.getOptionValue(IDX_TO_ADD_OPT);
        String coveredColumnOptValue = cmd.getOptionValue(IDX_COVERED_TO_ADD_OPT);
        String coveredColumnFamilyOptValue = cmd.getOptionValue(IDX_COVERED_FAMILY_TO_ADD_OPT);
        String coveredAllColumnFamilyOptValue = cmd.getOptionValue(IDX_COVERED_ALL_COLUMN_TO_ADD_OPT);
        // For a new table, indexes come only from the options. The covered-* parsers look names up
        // in the map, so -ita must be parsed before them.
        if (!dataTableExist) {
            parseIndicesToAdd(indexesOptValueToAdd, indexesMap);
            parseCoveredCols(coveredColumnOptValue, indexesMap);
            parseCoveredCFs(coveredColumnFamilyOptValue, indexesMap);
            parseCoveredAllCFs(coveredAllColumnFamilyOptValue, indexesMap);
        } else {
            // An existing table keeps its index definitions unchanged; only data is exported into
            // its current indexes.
            if (indexesOptValueToAdd != null || coveredColumnOptValue != null ||
                    coveredColumnFamilyOptValue != null || coveredAllColumnFamilyOptValue != null) {
                throw new IllegalArgumentException("GlobalIndexSparkTool not support to modify index of a exist table, "
                        + "only support increment data export, "
                        + "should not specify to create indexes.");
            }
            // specify no index to build, will create export all available indexes.
            List<Pair<HIndexSpecification, IndexState>> existIndexes = iAdmin.listIndices(tableName);
            // Only indexes in ACTIVE, UNUSABLE or BUILDING state receive data. Indexes in any
            // other state are left out of the map and logged below as skipped.
            indexesMap.putAll(existIndexes.stream().filter(idxPair -> {
                IndexState indexState = idxPair.getSecond();
                return IndexState.ACTIVE.equals(indexState) ||
                        IndexState.UNUSABLE.equals(indexState) ||
                        IndexState.BUILDING.equals(indexState);
            }).collect(Collectors.toMap(indexPair -> indexPair.getFirst().getNameAsStr(),
                    Pair::getFirst)));
            if (existIndexes.size() > indexesMap.size()) {
                List<Pair<HIndexSpecification, IndexState>> skipIndexes = existIndexes.stream().filter(idxPair ->
                        !indexesMap.containsKey(idxPair.getFirst().getNameAsStr())).collect(Collectors.toList());
                LOG.warn("These indexes: {} , will skip to generate data because it's index state.", skipIndexes);
            }
            // StructType.fieldIndex throws IllegalArgumentException when an index column of an
            // existing index is missing from the query schema, which stops the run.
            checkIndexColumnExist(indexesMap);
        }
        // Reached with an empty map when an existing table has no index in a usable state; a new
        // table without index entries has already been rejected by parseIndicesToAdd.
        if (indexesMap.isEmpty()) {
            throw new IOException("No available indexes exist in table " + tableName + ".");
        }
        Set<String> indexColsSet = indexesMap.values().stream()
                .flatMap(idxSpec -> idxSpec.getIndexColumns().stream().map(ColumnQualifier::getQualifierString))
                .collect(Collectors.toSet());
        // Index row keys are built from the per-row value list, which is produced with
        // skipStoreRowCols, so an index over a row key column cannot be combined with that flag.
        if (CollectionUtils.containsAny(indexColsSet, rowColumns) && this.skipStoreRowCols) {
            throw new IllegalArgumentException("Not support to skip store rowkey columns "
                    + "when index columns include rowkey column.");
        }
        LOG.info("Will generate index data for these indexes {}.", indexesMap);
        this.indexTablePathMap = indexesMap.keySet().stream().
                collect(Collectors.toMap(indexName -> indexName, indexName -> new Path(this.outputPath,
                        tableName.getNameAsString().replaceAll(":", "_") + "_" + indexName)));
        LOG.info("Index table output path map {}.", indexTablePathMap);
    }


    /**
     * Builds one HIndexSpecification per '#'-separated entry. For 'IDX1=>q1,q2#IDX2=>q2,q3' the
     * map gets IDX1 over q1,q2 and IDX2 over q2,q3, all in the -cf family. Text after a second
     * '=>' is ignored, so 'IDX1=>a=>b' indexes only a.
     */
    private void parseIndicesToAdd(String indexesOptValueToAdd, Map<String, HIndexSpecification> indexesMap) {
        if (StringUtils.isEmpty(indexesOptValueToAdd)) {
            throw new IllegalArgumentException("No index specify to add when target table not exist.");
        }
        String [] indexSpecs = indexesOptValueToAdd.split(DEFAULT_INDEX_SEPARATOR);
        for (String indexSpec : indexSpecs) {
            String[] indexSpecArray = indexSpec.split(DEFAULT_INDEX_PAIR_SEPARATOR);
            // An entry without '=>' splits into a single part and is rejected here.
            if (indexSpecArray.length < 2) {
                throw new IllegalArgumentException("Invalid index entry: " + indexSpec);
            }
            String indexName = indexSpecArray[0];
            // An empty name, or a name already defined earlier in the same option, is rejected.
            if (StringUtils.isEmpty(indexName) || indexesMap.containsKey(indexName)) {
                throw new IllegalArgumentException("Invalid index entry: " + indexSpec);
            }
            HIndexSpecification iSpec = new HIndexSpecification(indexName);

            String [] idxColSplits = indexSpecArray[1].split(",");
            if (idxColSplits.length < 1) {
                throw new IllegalArgumentException("Please specify at least one index column for index " + indexName + ".");
            }
            for (String idxCol : idxColSplits) {
                // With forceToStr every index column is typed STRING. Otherwise the Spark type of
                // the schema field picks the value type, and an unknown column makes fieldIndex
                // throw IllegalArgumentException.
                if (forceToStr) {
                    iSpec.addIndexColumn(columnFamily, Bytes.toBytes(idxCol), ValueType.STRING);
                } else {
                    int idx = tableSchema.fieldIndex(idxCol);
                    DataType colDataType = tableSchema.fields()[idx].dataType();
                    iSpec.addIndexColumn(columnFamily, Bytes.toBytes(idxCol),
                            getIndexColDataType(colDataType));
                }
            }
            indexesMap.put(indexName, iSpec);
        }
    }

    /**
     * Adds covered columns to indexes already defined by parseIndicesToAdd; each index may be
     * named only once in this option. The input 'IDX1=>q2,q3' adds q2 and q3 of the -cf family to
     * IDX1.
     */
    private void parseCoveredCols(String coveredColumnsOptValue,
            Map<String, HIndexSpecification> indexesMap) {
        if (coveredColumnsOptValue == null) {
            return;
        }
        String[] indexArray = coveredColumnsOptValue.split(DEFAULT_INDEX_SEPARATOR);
        // String.split drops trailing empty strings, so a value made only of '#' characters yields
        // an empty array.
        if (indexArray.length == 0) {
            throw new IllegalArgumentException("The index covered colum option value is empty.");
        }
        //Make sure index name is not duplicated
        Set<String> indexNameSet = new HashSet<>();

        for (String coverColumnStr : indexArray) {
            String[] coveredColumnsArray = coverColumnStr.split(DEFAULT_INDEX_PAIR_SEPARATOR);
            if (coveredColumnsArray.length <= 1) {
                throw new IllegalArgumentException("Invalid index conversed column entry: " + Arrays
                        .toString(coveredColumnsArray));
            }
            String indexName = coveredColumnsArray[0];
            if (indexNameSet.contains(indexName)) {
                throw new IllegalArgumentException("Duplicate index : " + coverColumnStr);
            }
            indexNameSet.add(indexName);

            if (!indexesMap.containsKey(indexName)) {
                throw new IllegalArgumentException("The index " + indexName + " not exist, when parsing covered columns.");
            }

            String [] coveredColumns = coveredColumnsArray[1].split(",");

            if (coveredColumns.length < 1) {
                throw new IllegalArgumentException("Please specify at least one index column for index " + indexName + ".");
            }

            HIndexSpecification iSpec = indexesMap.get(indexName);

            // A column absent from the schema is only logged; it is still added to the spec as a
            // covered column.
            for (String coveredColumn : coveredColumns) {
                try {
                    tableSchema.fieldIndex(coveredColumn);
                } catch (IllegalArgumentException e){
                    LOG.warn("Column {} not exit, will not generate covered index data.", coveredColumn);
                }
                iSpec.addCoveredColumn(columnFamily, Bytes.toBytes(coveredColumn));
            }
        }
    }

    /**
     * Marks each named index, defined earlier by -ita, as covering the -cf family; a name may
     * appear only once. generateIndexDataKeyValue then copies every non-null field into that
     * index's rows.
     */
    private void parseCoveredCFs(String coveredCFsOptValue,
            Map<String, HIndexSpecification> indexesMap) {
        if (coveredCFsOptValue == null) {
            return;
        }
        String[] indexNames = coveredCFsOptValue.split(DEFAULT_INDEX_SEPARATOR);
        Set<String> indexNameSet = new HashSet<>();
        for (String indexName : indexNames) {
            if (indexNameSet.contains(indexName)) {
                throw new IllegalArgumentException("Duplicate index : " + indexName);
            }
            indexNameSet.add(indexName);
            if (!indexesMap.containsKey(indexName)) {
                throw new IllegalArgumentException("The index " + indexName + " not exist, when parsing covered column family.");
            }
            HIndexSpecification iSpec = indexesMap.get(indexName);
            iSpec.addCoveredFamilies(Bytes.toString(columnFamily));
        }
    }

    /**
     * Marks each named index as covering all columns. Because the tool writes a single family,
     * generateIndexDataKeyValue treats this the same as a covered family and copies every non-null
     * field.
     */
    private void parseCoveredAllCFs(String coveredAllCFsOptValue,
            Map<String, HIndexSpecification> indexesMap) {
        if (coveredAllCFsOptValue == null) {
            return;
        }
        String[] indexNames = coveredAllCFsOptValue.split(DEFAULT_INDEX_SEPARATOR);
        Set<String> indexNameSet = new HashSet<>();
        for (String indexName : indexNames) {
            if (indexNameSet.contains(indexName)) {
                throw new IllegalArgumentException("Duplicate index : " + indexName);
            }
            indexNameSet.add(indexName);
            if (!indexesMap.containsKey(indexName)) {
                throw new IllegalArgumentException(
                        "The index " + indexName + " not exist, when parsing covered all column family");
            }
            HIndexSpecification iSpec = indexesMap.get(indexName);
            iSpec.setCoveredAllColumns(true);
        }
    }

    /**
     * Maps the Spark field type to the index value type. Any type not listed, such as boolean or
     * decimal, falls back to STRING.
     */
    private ValueType getIndexColDataType(DataType dataType) {
        if (dataType.sameType(DataTypes.StringType)) {
            return ValueType.STRING;
        } else if (dataType.sameType(DataTypes.IntegerType)) {
            return ValueType.INTEGER;
        } else if (dataType.sameType(DataTypes.FloatType)) {
            return ValueType.FLOAT;
        } else if (dataType.sameType(DataTypes.LongType)) {
            return ValueType.LONG;
        } else if (dataType.sameType(DataTypes.DoubleType)) {
            return ValueType.DOUBLE;
        } else if (dataType.sameType(DataTypes.ShortType)) {
            return ValueType.SHORT;
        } else if (dataType.sameType(DataTypes.ByteType)) {
            return ValueType.BYTE;
        }
        return ValueType.STRING;
    }

    /**
     * The steps run in a fixed order. The schema must be known before parseIndices runs. The table
     * and its indexes must exist before boundaries are read from region locators. Data table
     * HFiles are loaded before any index's.
     */
    @Override
    public void runTool(String[] args) throws ParseException, IOException {
        parseArgs(args);
        FileSystem fs = outputPath.getFileSystem(CONF);
        Connection hbaseConn = null;
        Admin admin = null;
        GlobalIndexAdmin iAdmin = null;
        JavaSparkContext sparkContext = null;
        boolean loadSuccess = false;
        try {
            hbaseConn = ConnectionFactory.createConnection(CONF);
            admin = hbaseConn.getAdmin();
            iAdmin = GlobalIndexClient.newIndexAdmin(admin);
            boolean targetTableExist = isTargetTableExist(admin);
            if (targetTableExist) {
                addColumnFamilyIfNotExist(admin);
            }
            // Create spark context if not exist
            SparkConf sparkConf = new SparkConf().setAppName(
                    "GlobalIndexSparkBulkloadTool_" + tableName.getNameAsString() + "_" + System.currentTimeMillis())
                    .set("spark.serializer", KryoSerializer.class.getCanonicalName())
                    .registerKryoClasses(
                            new Class[] { ImmutableBytesWritable.class, ColumnQualifier.class,
                                    HIndexSpecificationSerializable.class, KeyValue.class });

            sparkSession = SparkSession.builder().config(sparkConf).getOrCreate();
            sparkContext = JavaSparkContext.fromSparkContext(sparkSession.sparkContext());
            // rowColumns is broadcast once for every task that builds a data row key, and it is
            // destroyed after all export jobs have finished.
            Broadcast<List<String>> rowColumnsBd = sparkContext.broadcast(rowColumns);
            tableSchema = getSchema();
            checkRowColumnExist();
            allRowColsAreStr = allRowColsAreStr();
            LOG.info("All row cols are string type: {}", allRowColsAreStr);
            Map<String, HIndexSpecification> indexesMap = new HashMap<>(5);
            parseIndices(iAdmin, targetTableExist, indexesMap);

            // For a new table, the data is sampled to pre-split it, and the sampled keys
            // themselves become the partition boundaries. Each index is sampled before
            // createTargetIndexes so its split keys are already set on the spec.
            if (!targetTableExist) {
                List<byte[]> dataTableSampledRowKeys = samplingAndGetRowKeys(sparkContext, rowColumnsBd);
                List<byte[]> dataTableSplitPoints = getSplitPoints(dataTableSampledRowKeys);
                createTargetTable(admin, dataTableSplitPoints);
                this.dataTableRowKeysForPartition = dataTableSampledRowKeys.toArray(new byte[dataTableSampledRowKeys.size()][]);
                samplingAndSetIndexesRowKeys(sparkContext, rowColumnsBd, indexesMap);
                createTargetIndexes(iAdmin, new ArrayList<>(indexesMap.values()));
            }
            // Replaces the boundaries with region start keys when sampling is off or produced no
            // data keys, as is always the case for an existing table.
            generateRowKeysForPartition(hbaseConn, indexesMap);

            exportDataByFieldOrder(sparkContext, admin, rowColumnsBd, indexesMap);
            rowColumnsBd.destroy();
            doBulkLoad(hbaseConn, admin);
            loadSuccess = true;
        } finally {
            // Output is cleared after success. After a failure it is cleared only when keeping
            // failed output is switched off; otherwise the written HFiles remain on disk.
            if (loadSuccess || !CONF.getBoolean(KEEP_FAILED_DIR, DEFAULT_KEEP_FAILED_DIR)) {
                clearOutPath(fs);
            }
            // Closing runs after the output cleanup, whether the run succeeded or threw.
            IOUtils.close(iAdmin, hbaseConn, fs, sparkSession, sparkContext);
        }
    }

    /**
     * Throws IllegalArgumentException from fieldIndex at the first index column not found in the
     * query schema, and returns normally otherwise.
     */
    private void checkIndexColumnExist(Map<String, HIndexSpecification> indexesMap) {
        for (HIndexSpecification indexSpec : indexesMap.values()) {

            List<String> indexColumns = indexSpec.getIndexColumns().stream()
                    .map(ColumnQualifier::getQualifierString).collect(Collectors.toList());
            for (String indexCol : indexColumns) {
                tableSchema.fieldIndex(indexCol);
            }
        }
    }

    /**
     * Sampling and execute a SQL to get row key of each partition.
     */
     private void samplingAndSetIndexesRowKeys(JavaSparkContext sparkContext,
             Broadcast<List<String>> rowColumnsBd,
             Map<String, HIndexSpecification> indexesMap)
             throws IOException {
        // Split points are stored on the spec, so createTargetIndexes creates each index table
        // pre-split. The full sampled list becomes that index's partition boundaries. When at most
        // one sample point is wanted, both come out empty.
        for (HIndexSpecification indexSpec : indexesMap.values()) {
            String indexName = indexSpec.getNameAsStr();
            List<byte[]> sampledIndexRowKeys = samplingIndexAndGetIndexRowKeys(sparkContext, rowColumnsBd, indexSpec);
            List<byte[]> indexSplitPoints = getSplitPoints(sampledIndexRowKeys);
            indexSpec.setSplitKeys(indexSplitPoints.toArray(new byte[indexSplitPoints.size()][]));
            this.indexesRowKeysForPartitionMap.put(indexName, sampledIndexRowKeys.toArray(new byte[sampledIndexRowKeys
                    .size()][]));
        }
     }

    /**
     * If sampling is not available, get data and index table region start key when
     * partition the data.
     */
     private void generateRowKeysForPartition(Connection hbaseConn, Map<String, HIndexSpecification> indexesMap)
             throws IOException {
        // Sampling counts as off when samplingMultiple is at most 1, and a null data boundary
        // array counts as empty. In either case the data table and every index use their tables'
        // current region start keys, overwriting any sampled index boundaries.
        if (samplingMultiple <= 1 || ArrayUtils.isEmpty(this.dataTableRowKeysForPartition)) {
            this.dataTableRowKeysForPartition = hbaseConn.getRegionLocator(tableName).getStartKeys();
            for (String indexName : indexesMap.keySet()) {
                TableName indexTableName = GlobalIndexClientUtils.getIndexTableName(tableName.getNameAsString(),
                        indexName);
                this.indexesRowKeysForPartitionMap
                        .put(indexName, hbaseConn.getRegionLocator(indexTableName).getStartKeys());
            }
        }
     }

     /**
      * Samples index row keys for one index. The query is limited to the index columns followed by
      * the row key columns, and rows taken at a fixed interval are turned into full index row
      * keys. Returns an empty list when at most one point is wanted.
      */
     protected List<byte[]> samplingIndexAndGetIndexRowKeys(JavaSparkContext sparkContext,
             Broadcast<List<String>> rowColumnsBd,
             HIndexSpecification indexSpec) throws IOException {
         long samplingStart = System.currentTimeMillis();
         List<String> indexColumns =
                 indexSpec.getIndexColumns().stream().map(ColumnQualifier::getQualifierString)
                         .collect(Collectors.toList());
         // Row key columns follow the index columns, so the Row-based buildGlobalRowKey finds the
         // i-th index value at position i of each sampled row.
         indexColumns.addAll(rowColumns);
         Dataset<Row> rows = executeSamplingSQL(sparkSession, indexColumns);
         long count = checkAndGetRowCount(rows);
         List<byte[]> indexRowKeys = new ArrayList<>();
         // The point count is the smaller of the row count and regionNums times samplingMultiple.
         // The long result is cast to int, and a value beyond the int range can wrap to a negative
         // number, which is rejected below.
         int regionNumsForSampling = (int) Math.min(count, (long) regionNums * samplingMultiple);
         if (regionNumsForSampling < 0) {
             throw new IOException("Too many sampling points.");
         }
         // with a single region there are no split keys to sample
         if (regionNumsForSampling > 1) {
             final Broadcast<HIndexSpecificationSerializable> indexSpecBd =
                     sparkContext.broadcast(new HIndexSpecificationSerializable(indexSpec));
             // The interval is count / (points - 1), at least 1 because count is at least
             // regionNumsForSampling, which is at least 2. For example, count=1000, regionNums=10
             // and samplingMultiple=2 give 20 points and an interval of 1000/19 = 52. With two
             // points it would equal count, and no index other than 0 is a multiple of it, so it
             // is halved: count 3 gives interval 1 and keeps rows 1 and 2.
             long samplingInterval = count / (regionNumsForSampling - 1);
             if (samplingInterval == count) {
                 samplingInterval = count / 2;
             }
             final Broadcast<Long> samplingIntervalBd = sparkContext.broadcast(samplingInterval);
             // zipWithIndex numbers rows across partitions in RDD order. Rows at non-zero
             // multiples of the interval are kept and turned into index row keys on the executors
             // before collect brings them to the driver.
             indexRowKeys = rows.javaRDD().zipWithIndex()
                     .filter(new Function<Tuple2<Row, Long>, Boolean>() {
                         @Override public Boolean call(Tuple2<Row, Long> rowLongTuple) {
                             return rowLongTuple._2 != 0 && (rowLongTuple._2 % samplingIntervalBd
                                     .value()) == 0;
                         }
                     }).map(new Function<Tuple2<Row, Long>, byte[]>() {
                         @Override public byte[] call(Tuple2<Row, Long> rowLongTuple)
                                 throws IOException {
                             Row row = rowLongTuple._1;
                             byte[] rowKey = generateRowKeyByte(row, rowColumnsBd.value(), rowSeparatorStr, allRowColsAreStr);
                             return buildGlobalRowKey(row, indexSpecBd.getValue(), rowKey);
                         }
                     }).collect();
             // Both broadcasts are destroyed only after collect, the action that actually runs the
             // sampling job.
             samplingIntervalBd.destroy();
             indexSpecBd.destroy();
             // An empty sample here stops the run with IOException instead of creating an unsplit
             // index.
             if (CollectionUtils.isEmpty(indexRowKeys)) {
                 LOG.warn("Sampling result is empty, skip bulkload.");
                 throw new IOException("Sampling result is empty.");
             }
         }
         LOG.info("Sampling finished, cost {} ms.", System.currentTimeMillis() - samplingStart);
         return indexRowKeys;
    }

    /**
     * Adds every index in indexSpecsToAdd to the data table in a single addIndices call, with each
     * spec carrying whatever split keys sampling set on it.
     */
    private void createTargetIndexes(GlobalIndexAdmin iAdmin, List<HIndexSpecification> indexSpecsToAdd)
            throws IOException {
        TableIndices tableIndices = new TableIndices();
        tableIndices.addIndexes(indexSpecsToAdd);

        iAdmin.addIndices(tableName, tableIndices);
        LOG.info("Create Indexes:{} success.", indexSpecsToAdd);
    }

    /**
     * Runs one Spark write job for the data table and then one per index, all reading the same
     * cached RDD of (data row key, field values) pairs. The value list is positional: entry i
     * belongs to schema field i, whose name bytes become the cell qualifier.
     */
    private void exportDataByFieldOrder(JavaSparkContext sparkContext, Admin admin, Broadcast<List<String>> rowColumnsBd,
            Map<String, HIndexSpecification> indexesMap) throws IOException {
        // Build Key Value RDD
        String[] colNames = tableSchema.fieldNames();
        final byte[][] colNameByteArray = Arrays.stream(colNames).map(Bytes::toBytes)
                .toArray(size -> new byte[colNames.length][]);
        final Broadcast<byte[][]> fieldNameByteArrayBd = sparkContext.broadcast(colNameByteArray);
        // KVComparator orders the cells of a single row, since fields arrive in schema order
        // rather than qualifier order.
        final Broadcast<KVComparator> kvComparatorBd = sparkContext.broadcast(new KVComparator());
        // Each output partition covers one key range between consecutive boundary keys, so each
        // HFile directory entry maps onto a region range.
        RegionPartitioner regionPartitioner = new RegionPartitioner(this.dataTableRowKeysForPartition);
        final Broadcast<SparkBulkLoadTool.ByteArrayComparator> byteArrayComparatorBd = sparkContext
                .broadcast(new SparkBulkLoadTool.ByteArrayComparator());
        JavaRDD<Row> rowRDD = sparkSession.sql(sql).javaRDD();
        JavaPairRDD<byte[], List<byte[]>> keyValueBytePairRDD = rowRDD
                .flatMapToPair(new PairFlatMapFunction<Row, byte[], List<byte[]>>() {
                    @Override public Iterator<Tuple2<byte[], List<byte[]>>> call(Row row) throws Exception {
                        byte[] rowKey = generateRowKeyByte(row, rowColumnsBd.value(), rowSeparatorStr, allRowColsAreStr);
                        List<byte[]> values = generateByteArrayValueList(row, rowColumnsBd.value(), skipStoreRowCols);
                        return Lists.newArrayList(new Tuple2<>(rowKey, values)).iterator();
                    }
                });
        // Cached in serialized form in memory because the data export and every index export read
        // it again; it is unpersisted at the end.
        keyValueBytePairRDD.persist(StorageLevel.MEMORY_ONLY_SER());
        JavaPairRDD<byte[], List<byte[]>> sortedKeyValueBytePairRDD = keyValueBytePairRDD
                .repartitionAndSortWithinPartitions(regionPartitioner, byteArrayComparatorBd.value());

        // After rows are sorted by key within each partition, each row is expanded into one cell
        // per non-null field and its cells are sorted. The output therefore stays in full key
        // order, as HFileOutputFormat2 writes it.
        JavaPairRDD<ImmutableBytesWritable, KeyValue> sortedKeyValueByteWritablePairRDD = sortedKeyValueBytePairRDD
                .flatMapToPair(new PairFlatMapFunction<Tuple2<byte[], List<byte[]>>, ImmutableBytesWritable, KeyValue>() {
                    @Override public Iterator<Tuple2<ImmutableBytesWritable, KeyValue>> call(
                            Tuple2<byte[], List<byte[]>> kvTuples) {
                        List<Tuple2<ImmutableBytesWritable, KeyValue>> kvTuplesToWrite = generateKvTuplesToWrite(
                                kvTuples, columnFamily, fieldNameByteArrayBd.getValue());
                        kvTuplesToWrite.sort(kvComparatorBd.value());
                        return kvTuplesToWrite.iterator();
                    }
                });

        // saveAsNewAPIHadoopFile is an action, so the data table's HFiles are fully written here
        // before any index job starts.
        sortedKeyValueByteWritablePairRDD
                .saveAsNewAPIHadoopFile(this.dataTablePath.toString(), ImmutableBytesWritable.class, KeyValue.class,
                        HFileOutputFormat2.class, initDataTableExportConf(admin));

        for (Map.Entry<String, HIndexSpecification> indexEntry : indexesMap.entrySet()) {
            String indexName = indexEntry.getKey();
            HIndexSpecification indexSpec = indexEntry.getValue();
            Broadcast<HIndexSpecificationSerializable> indexSpecBd =
                    sparkContext.broadcast(new HIndexSpecificationSerializable(indexSpec));
            List<String> indexColumnNames = indexSpec.getIndexColumns().stream()
                    .map(ColumnQualifier::getQualifierString).collect(Collectors.toList());
            // Schema positions of the index columns, in the spec's index column order, so the
            // list-based buildGlobalRowKey picks the right entries of each value list.
            List<Integer> indexColIdxList = indexColumnNames.stream().map(colName -> tableSchema.fieldIndex(colName))
                    .collect(Collectors.toList());
            Broadcast<List<Integer>> indexColIdxListBd = sparkContext.broadcast(indexColIdxList);
            // Each tuple keeps its full value list under the new index row key; covered-column
            // filtering happens later in generateIndexDataKeyValue.
            JavaPairRDD<byte [], List<byte []>> indexDataPairRDD = keyValueBytePairRDD
                    .flatMapToPair(new PairFlatMapFunction<Tuple2<byte [], List<byte [] >>, byte[], List<byte[]>>() {
                        @Override public Iterator<Tuple2<byte [], List<byte []>>> call(Tuple2<byte [], List<byte []>> dataValueTuple) throws Exception {
                            byte[] rowKey = dataValueTuple._1;
                            List<byte []> dataValues = dataValueTuple._2;
                            byte[] indexRowKey = buildGlobalRowKey(dataValues, indexColIdxListBd.getValue(),
                                    indexSpecBd.getValue(), rowKey);
                            return Lists.newArrayList(new Tuple2<>(indexRowKey, dataValues)).iterator();
                        }
                    });
            // Index keys are partitioned and sorted on the index table's own key range, using
            // boundaries filled by sampling or by generateRowKeysForPartition, not on the data
            // table's boundaries.
            byte[][] indexesRowKeysForPartition = this.indexesRowKeysForPartitionMap.get(indexName);
            RegionPartitioner indexRegionPartitioner = new RegionPartitioner(indexesRowKeysForPartition);
            JavaPairRDD<byte[], List<byte[]>> sortedIndexDataPairRDD = indexDataPairRDD
                    .repartitionAndSortWithinPartitions(indexRegionPartitioner, byteArrayComparatorBd.value());
            JavaPairRDD<ImmutableBytesWritable, KeyValue> sortedIndexDataByteWritablePairRDD = sortedIndexDataPairRDD
                    .flatMapToPair(new PairFlatMapFunction<Tuple2<byte[], List<byte[]>>, ImmutableBytesWritable, KeyValue>() {
                        @Override public Iterator<Tuple2<ImmutableBytesWritable, KeyValue>> call(
                                Tuple2<byte[], List<byte[]>> dataTuples) {
                            byte[] indexRow = dataTuples._1;
                            List<byte[]> colValues = dataTuples._2;
                            List<Tuple2<ImmutableBytesWritable, KeyValue>> indexKVs = generateIndexDataKeyValue(indexRow,
                                    colValues, fieldNameByteArrayBd.getValue(), indexSpecBd.getValue());
                            indexKVs.sort(kvComparatorBd.getValue());
                            return indexKVs.iterator();
                        }
                    });
            // Each index is written under its own directory, with an export configuration built
            // from that index table's descriptor.
            sortedIndexDataByteWritablePairRDD
                    .saveAsNewAPIHadoopFile(indexTablePathMap.get(indexName).toUri().getPath(),
                            ImmutableBytesWritable.class, KeyValue.class, HFileOutputFormat2.class,
                            initIndexTableExportConf(admin, indexSpec));
            // Per-index broadcasts are destroyed once this index's save action has finished.
            indexSpecBd.destroy();
            indexColIdxListBd.destroy();
        }
        // unpersist(false) does not wait for the cached blocks to be removed before returning.
        keyValueBytePairRDD.unpersist(false);
        byteArrayComparatorBd.destroy();
        kvComparatorBd.destroy();
        fieldNameByteArrayBd.destroy();
    }

    /**
     * Builds the HFile writer configuration for one index table from a copy of CONF. Compression,
     * block encoding and bloom type of each family are read from the index table descriptor and
     * written as key=value pairs joined with '&'. Each key is made by HFileOutputFormat2's
     * non-public getTableNameSuffixedWithFamily, reached through reflection.
     */
    private Configuration initIndexTableExportConf(Admin admin, HIndexSpecification indexSpec) throws IOException {
        Configuration indexTableExportConf = HBaseConfiguration.create(CONF);
        TableName indexTableName = GlobalIndexClientUtils.getIndexTableName(tableName.getNameAsString(), indexSpec.getNameAsStr());
        TableDescriptor indexTableDesc = admin.getDescriptor(indexTableName);
        indexTableExportConf.set("hbase.mapreduce.hfileoutputformat.table.name",
                indexTableDesc.getTableName().getNameAsString());
        try {
            Method getTableNameSuffixedWithFamilyMethod =
                    HFileOutputFormat2.class.getDeclaredMethod("getTableNameSuffixedWithFamily", byte[].class, byte[].class);
            // The method is not public, so access has to be enabled before invoke. It is static,
            // which is why invoke gets a null target.
            getTableNameSuffixedWithFamilyMethod.setAccessible(true);
            List<String> indexTableCompressList = new ArrayList<>();
            List<String> indexTableBlockEncodeList = new ArrayList<>();
            List<String> indexTableBloomTypeList = new ArrayList<>();
            for (ColumnFamilyDescriptor indexTableCfd :indexTableDesc.getColumnFamilies()) {
                String tableAndFamily = Bytes.toString((byte[]) getTableNameSuffixedWithFamilyMethod.invoke(null,
                        indexTableName.getName(), indexTableCfd.getName()));
                Compression.Algorithm compressionType = indexTableCfd.getCompressionType();
                indexTableCompressList.add(tableAndFamily + "=" + compressionType.getName());

                DataBlockEncoding dataBlockEncoding = indexTableCfd.getDataBlockEncoding();
                indexTableBlockEncodeList.add(tableAndFamily + "=" + dataBlockEncoding.name());

                BloomType bloomFilterType = indexTableCfd.getBloomFilterType();
                indexTableBloomTypeList.add(tableAndFamily + "=" + bloomFilterType.name());
            }
            indexTableExportConf.set("hbase.hfileoutputformat.families.compression", String.join("&", indexTableCompressList));
            indexTableExportConf.set("hbase.mapreduce.hfileoutputformat.families.datablock.encoding", String.join("&", indexTableBlockEncodeList));
            indexTableExportConf.set("hbase.hfileoutputformat.families.bloomtype", String.join("&", indexTableBloomTypeList));
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            LOG.warn("Could not reflect getTableNameSuffixedWithFamily, skip to set hfile format.", e);
        }
        return indexTableExportConf;
    }

    /**
     * Sets compression and block encoding of the single -cf family, plus the table name, on a copy
     * of CONF. The -cf family is expected to be present in the table descriptor, since its
     * settings are read directly from it.
     */
    private Configuration initDataTableExportConf(Admin admin) throws IOException {
        Configuration dataTableExportConf = HBaseConfiguration.create(CONF);
        TableDescriptor dataTableDesc = admin.getDescriptor(tableName);
        ColumnFamilyDescriptor dataTableCfd = dataTableDesc.getColumnFamily(this.columnFamily);
        dataTableExportConf.set("hbase.mapreduce.hfileoutputformat.compression",
                dataTableCfd.getCompressionType().getName());
        dataTableExportConf
                .set("hbase.mapreduce.hfileoutputformat.datablock.encoding", dataTableCfd.getDataBlockEncoding().name());
        dataTableExportConf.set("hbase.mapreduce.hfileoutputformat.table.name", tableName.getNameAsString());
        return dataTableExportConf;
    }

    /**
     * Generate one Tuple2 per cell.
     */
    protected List<Tuple2<ImmutableBytesWritable, KeyValue>> generateKvTuplesToWrite(Tuple2<byte[], List<byte[]>> kvTuples,
            byte[] columnFamily, byte[][] fieldNamesArray) {
        // Field i becomes a cell with qualifier fieldNamesArray[i] and timestamp cellTime, and a
        // null value produces no cell. For values [v0, null, v2] and fields [a, b, c] the result
        // holds cells a and c, which share one row key wrapper.
        List<Tuple2<ImmutableBytesWritable, KeyValue>> kvTuplesToWrite = new ArrayList<>();
        byte[] rowKeyBytes = kvTuples._1;
        ImmutableBytesWritable rowKeyBytesWritable = new ImmutableBytesWritable(rowKeyBytes);
        List<byte[]> valueBytesList = kvTuples._2;
        for (int i = 0, valueBytesListSize = valueBytesList.size(); i < valueBytesListSize; i++) {
            byte[] valueBytes = valueBytesList.get(i);
            if (valueBytes != null) {
                // cellTime is read from the tool instance that is serialized with the task, so
                // every cell in one run carries the same driver-side timestamp.
                KeyValue keyValue = new KeyValue(rowKeyBytes, columnFamily, fieldNamesArray[i], cellTime, valueBytes);
                kvTuplesToWrite.add(new Tuple2<>(rowKeyBytesWritable, keyValue));
            }
        }
        return kvTuplesToWrite;
    }

    /**
     * Loads the data table's HFiles first and throws IOException if that fails, so index data is
     * never loaded after a failed data load. Index tables are then loaded in parallel, one task
     * each.
     */
    private void doBulkLoad(Connection conn, Admin admin) throws IOException {
        Pair<String, Boolean> dataTableLoadRes = doTableBulkLoad(admin, conn.getTable(tableName), this.dataTablePath);
        if (!dataTableLoadRes.getSecond()) {
            LOG.warn("Data Table {} HFiles load failed, skip to load index data.", tableName);
            throw new IOException("Data table load failed.");
        }
        ExecutorService loadExecutor = createLoadExecutorService();
        // Each future is waited on in turn for up to this many minutes, so the total wait can
        // reach that value times the number of indexes.
        int waitTimeMinutes = CONF.getInt("hbase.loadincremental.threads.wait.minus", 10);
        List<Future<Pair<String, Boolean>>> loadFutures = new ArrayList<>();
        for (Map.Entry<String, Path> indexEntry : this.indexTablePathMap.entrySet()) {
            String indexName = indexEntry.getKey();
            TableName indexTableName = GlobalIndexClientUtils.getIndexTableName(tableName.getNameAsString(), indexName);
            Future<Pair<String, Boolean>> indexFuture = loadExecutor.submit(
                    () -> doTableBulkLoad(admin, conn.getTable(indexTableName), indexEntry.getValue()));
            loadFutures.add(indexFuture);
        }

        boolean allIndexLoadSuccess = true;

        // A timeout, interruption or task error counts as a failed index. Every future is still
        // checked before the result is decided.
        for (Future<Pair<String, Boolean>> loadFuture : loadFutures) {
            Pair<String, Boolean> loadRes = null;
            Boolean loadSuccess = false;
            try {
                loadRes = loadFuture.get(waitTimeMinutes, TimeUnit.MINUTES);
                loadSuccess = loadRes.getSecond();
            } catch (TimeoutException | InterruptedException | ExecutionException e) {
                LOG.warn("Load index table failed.", e);
            }
            allIndexLoadSuccess &= loadSuccess;
        }
        // shutdown accepts no new tasks but lets running or queued loads go on in the background.
        loadExecutor.shutdown();
        // Any failed index fails the run, although the data table has already been loaded by this
        // point.
        if (!allIndexLoadSuccess) {
            LOG.info("There are table load failed, please export again.");
            throw new IOException("Some table load failed.");
        }
    }

    private ExecutorService createLoadExecutorService() {
        // Executor that loads the index tables in parallel.
        int numThreads = CONF.getInt("hbase.loadincremental.threads.max", Runtime.getRuntime().availableProcessors());
        // A fixed-size pool with an unbounded queue, defaulting to one thread per available
        // processor. Core threads time out after 60 idle seconds and are daemons, so they do not
        // keep the JVM running.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(numThreads, numThreads, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                new ThreadFactoryBuilder().setNameFormat("GlobalIndexBulkLoadHFiles-%d").setDaemon(true).build());
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /**
     * Loads one table's HFiles from outputPath and reports (table name, success) instead of
     * throwing. An IOException, including one from tableExists, becomes a false result, and the
     * Table passed in is closed on every path.
     */
    private Pair<String, Boolean> doTableBulkLoad(Admin admin,Table table, Path outputPath) {
        long loadStartTime = System.currentTimeMillis();
        BulkLoadHFilesTool loader = new BulkLoadHFilesTool(CONF);
        LOG.info("Loading HFiles for {} from {}", this.tableName, outputPath);
        TableName tableName = table.getName();
        try {
            // A global index table that no longer exists is reported as loaded, so it does not
            // fail the whole run. A missing table has no descriptor to read, and every table but
            // the data table is one of its index tables.
            if (!admin.tableExists(tableName) && !tableName.equals(this.tableName)) {
                LOG.warn("Index table {} doesn't exist, skipping HFile loading for this table.", tableName);
                return Pair.newPair(table.getName().getNameAsString(), true);
            }
            // The region locator is closed as soon as the load returns or throws.
            try (RegionLocator regionLocator = table.getRegionLocator()) {
                loader.doBulkLoad(outputPath, admin, table, regionLocator);
            }
        } catch (IOException e) {
            LOG.error("Loading HFiles failed for {} from {}.",tableName, outputPath, e);
            return Pair.newPair(table.getName().getNameAsString(), false);
        } finally {
            IOUtils.closeQuietly(table);
        }
        LOG.info("Incremental load complete for table={}, cost {} ms.", tableName,
                System.currentTimeMillis() - loadStartTime);
        return Pair.newPair(table.getName().getNameAsString(), true);
    }


    /**
     * Convert data record to Tuple of key value in global index. All the nullable value will be ignored.
     * The covered columns key values come first, followed by the verify key value in the empty column.
     *
     * @param indexRowKey      Global index rowKey
     * @param colValues        Value Bytes collection
     * @param colNameByteArray colNameByteArray collection with same order of {@param colValues}
     * @param indexSpec        HIndexSpecification of index table
     * @return Tuple of key value, with the key: index table rowKey value, with value: key value for index table write.
     */
    private List<Tuple2<ImmutableBytesWritable, KeyValue>> generateIndexDataKeyValue(byte[] indexRowKey,
            List<byte[]> colValues, byte[][] colNameByteArray, HIndexSpecificationSerializable indexSpec) {
        List<Tuple2<ImmutableBytesWritable, KeyValue>> indexKeyValues = new ArrayList<>(colValues.size());
        ImmutableBytesWritable immutableIndexRowKey = new ImmutableBytesWritable(indexRowKey);
        int dataValueSize = colValues.size();

        // Without covered families or covered-all, only fields named as covered columns are
        // copied. With either flag set, every non-null field is copied, because the tool writes a
        // single family.
        if (!indexSpec.isCoveredAllColumns() && indexSpec.getCoveredFamilies().isEmpty()) {
            // A HashSet of byte[] compares arrays by identity, so membership is tested with
            // containsByteArray, which compares contents.
            Set<byte[]> coveredColumnSet = indexSpec.getCoveredColumns().stream()
                    .map(ColumnQualifier::getQualifier).collect(Collectors.toSet());
            for (int i = 0; i < dataValueSize; i++) {
                byte[] value = colValues.get(i);
                byte[] colNameByte = colNameByteArray[i];
                // ignore null value
                if (value != null && containsByteArray(coveredColumnSet, colNameByte)) {
                    KeyValue idxCoveredColKV = new KeyValue(indexRowKey, columnFamily, colNameByte, cellTime, value);
                    indexKeyValues.add(new Tuple2<>(immutableIndexRowKey, idxCoveredColKV));
                }
            }
        } else {
            for (int i = 0; i < dataValueSize; i++) {
                byte[] value = colValues.get(i);
                // ignore null value
                if (value != null) {
                    KeyValue idxCoveredColKV =
                            new KeyValue(indexRowKey, columnFamily, colNameByteArray[i], cellTime, value);
                    indexKeyValues.add(new Tuple2<>(immutableIndexRowKey, idxCoveredColKV));
                }
            }
        }
        // verify column for index table
        KeyValue indexVerifyKV = new KeyValue(indexRowKey, IndexMaintainer.EMPTY_COLUMN_BYTES,
                IndexMaintainer.EMPTY_COLUMN_VALUE_BYTES, cellTime, Constants.VERIFIED_BYTES);
        // The verify cell uses the index's empty family and qualifier with the verified marker,
        // and it is added to every index row, even one with no covered cells.
        indexKeyValues.add(new Tuple2<>(immutableIndexRowKey, indexVerifyKV));
        return indexKeyValues;
    }

    /**
     * A linear scan comparing contents with Bytes.equals, so its cost grows with the number of
     * covered columns for each field checked.
     */
    private boolean containsByteArray(Collection<byte[]> collection, byte[] target) {
        for (byte [] item : collection) {
            if (Bytes.equals(item, target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Carries the index name and the column settings of an HIndexSpecification into Spark
     * broadcasts and task closures. It is a Serializable class and is registered with Kryo in
     * runTool.
     */
    private static class HIndexSpecificationSerializable implements Serializable {
        private static final long serialVersionUID = -269971236669L;

        private final byte [] name;
        private final Set<ColumnQualifier> indexColumns;
        private final Set<ColumnQualifier> coveredColumns;
        private final Set<String> coveredFamilies;
        private final boolean coveredAllColumns;

        public HIndexSpecificationSerializable(HIndexSpecification indexSpec) {
            this.name = indexSpec.getName().get();
            this.indexColumns = indexSpec.getIndexColumns();
            this.coveredColumns = indexSpec.getCoveredColumns();
            this.coveredFamilies = indexSpec.getCoveredFamilies();
            this.coveredAllColumns = indexSpec.isCoveredAllColumns();
        }

        public Set<ColumnQualifier> getIndexColumns() {
            return this.indexColumns;
        }

        public Set<ColumnQualifier> getCoveredColumns() {
            return coveredColumns;
        }

        public boolean isCoveredAllColumns() {
            return coveredAllColumns;
        }

        public Set<String> getCoveredFamilies() {
            return coveredFamilies;
        }

        public byte[] getName() {
            return this.name;
        }
    }

    /**
     * RowKey generation for Spark.
     *
     * @param spec               - Index specification.
     */
    private byte[] buildGlobalRowKey(Row indexColRow, HIndexSpecificationSerializable spec, byte[] rowKey)
            throws IOException {
        // Builds an index row key from a sampled row: for each index column a delimited, typed
        // value, then the data row key in the same delimiters. Value i is read from column i of
        // the row, so the row must start with the index columns in the order of
        // spec.getIndexColumns().
        if (indexColRow == null || rowKey == null || spec == null) {
            throw new IllegalArgumentException("Input param should not be null for buildGlobalRowKey.");
        }
        int totalLength = 0;
        List<ColumnQualifier> indexColumns = Lists.newArrayList(spec.getIndexColumns());
        int indexColNum = indexColumns.size();
        Map<ColumnQualifier, byte[]> colValueForIndexRow = new HashMap<>(indexColNum);
        byte[] indexColValue;
        for (int i = 0; i < indexColNum; i++) {
            // Two bytes are reserved for each column's delimiters, whether or not the column has a
            // value.
            totalLength += 2;
            indexColValue = SparkBulkLoadUtils.convertRowValueToByteArray(indexColRow, i, this.forceToStr);
            ColumnQualifier columnQualifier = indexColumns.get(i);
            // Null and empty values are stored unchanged. addColValueForRowKey turns null into two
            // skipped bytes and an empty array into a bare delimiter pair.
            if (indexColValue == null || indexColValue.length == 0) {
                colValueForIndexRow.put(columnQualifier, indexColValue);
            } else {
                totalLength += indexColValue.length;
                // Non-empty values are converted to the index column's value type, while the
                // allocation counts their raw length.
                byte[] valueAccToDataType = IndexMaintainer
                        .changeValueAccToDataType(indexColValue, columnQualifier.getValueType());
                colValueForIndexRow.put(columnQualifier, valueAccToDataType);
            }
        }
        // Example: index values 'ab' and null with a 5-byte row key give totalLength 2+2+2 = 6, so
        // the buffer is 6+5+2 = 13 bytes.
        ByteArrayBuilder indexRowKey = ByteArrayBuilder
                .allocate(totalLength + rowKey.length + 2, true);
        addColValueForRowKey(indexRowKey, colValueForIndexRow, spec);
        // The data row key is wrapped in the delimiters covered by the allocation's extra 2 bytes,
        // which keeps keys for distinct data rows distinct.
        indexRowKey.put(Constants.VALUE_START_DELIMITER_BYTES);
        indexRowKey.put(rowKey);
        indexRowKey.put(Constants.END_DELIMITER_BYTES);
        return indexRowKey.array();
    }

    /**
     * Writes the columns in spec.getIndexColumns() iteration order, the same order the builders
     * used when filling the map. A missing value advances the position by two bytes instead of
     * writing delimiters, leaving that space as the buffer holds it.
     */
    private void addColValueForRowKey(ByteArrayBuilder rowKey, Map<ColumnQualifier, byte[]> colValueMap,
            HIndexSpecificationSerializable spec) {
        for (ColumnQualifier col : spec.getIndexColumns()) {
            byte[] colValue = colValueMap.get(col);
            if (colValue == null) {
                rowKey.position(rowKey.position() + 2);
                continue;
            }
            rowKey.put(Constants.VALUE_START_DELIMITER_BYTES);
            rowKey.put(colValue);
            rowKey.put(Constants.END_DELIMITER_BYTES);
        }
    }

    /**
     * Same key layout as the Row-based builder, but value i is taken from dataList at
     * idxColInDataList.get(i), the schema position of the i-th index column computed in
     * exportDataByFieldOrder.
     */
    private byte[] buildGlobalRowKey(List<byte []> dataList, List<Integer> idxColInDataList,
            HIndexSpecificationSerializable spec, byte[] rowKey)
            throws IOException {
        if (dataList == null || rowKey == null || idxColInDataList == null || spec == null) {
            throw new IllegalArgumentException("Input param should not be null for buildGlobalRowKey.");
        }
        int totalLength = 0;
        List<ColumnQualifier> indexColumns = Lists.newArrayList(spec.getIndexColumns());
        int indexColNum = indexColumns.size();
        Map<ColumnQualifier, byte[]> colValueForIndexRow = new HashMap<>(indexColNum);
        byte[] indexColValue;
        for (int i = 0; i < indexColNum; i++) {
            totalLength += 2;
            indexColValue = dataList.get(idxColInDataList.get(i));
            ColumnQualifier columnQualifier = indexColumns.get(i);
            if (indexColValue == null || indexColValue.length == 0) {
                colValueForIndexRow.put(columnQualifier, indexColValue);
            } else {
                totalLength += indexColValue.length;
                byte[] valueAccToDataType = IndexMaintainer
                        .changeValueAccToDataType(indexColValue, columnQualifier.getValueType());
                colValueForIndexRow.put(columnQualifier, valueAccToDataType);
            }
        }
        ByteArrayBuilder indexRowKey = ByteArrayBuilder
                .allocate(totalLength + rowKey.length + 2, true);
        addColValueForRowKey(indexRowKey, colValueForIndexRow, spec);
        indexRowKey.put(Constants.VALUE_START_DELIMITER_BYTES);
        indexRowKey.put(rowKey);
        indexRowKey.put(Constants.END_DELIMITER_BYTES);
        return indexRowKey.array();
    }


    /**
     * Runs the tool once with the command-line arguments; any failure propagates out as an
     * exception.
     */
    public static void main(String[] args) throws ParseException, IOException {
        GlobalIndexSparkBulkLoadTool bulkLoadTool = new GlobalIndexSparkBulkLoadTool();
        bulkLoadTool.runTool(args);
    }
}

/*
 * Builds and runs a MapReduce job that turns delimited text files into HFiles for one HBase table,
 * with the column layout taken from an XML file. run checks the positional arguments and
 * configuration, validates any user jars and the XML, may generate a protobuf jar for composite
 * columns, then builds the job, waits for it and clears temporary files. The steps share static
 * state: tableName, document, hasProto, isCrossClusterEnabled, hbaseConf and yarnConf.
 * createSubmittableJob and checkXML therefore depend on run having set them first. The nested
 * Parser reads the XML back from the path under import.xml.hdfs.path and turns each
 * /configuration/import element into a RegulationDomain and a list of family/qualifier byte pairs.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import com.huawei.hadoop.hbase.tools.common.expression.AssembleHandler;
import com.huawei.hadoop.hbase.tools.common.protobuf.ProtoHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.hbase.thirdparty.com.google.common.annotations.VisibleForTesting;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.nutz.el.El;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Imports delimited input data into an HBase table by generating HFiles.
 * The column layout of the data is specified by XML.
 */
public class ImportData extends Configured implements Tool {
    private static final Logger LOG = LoggerFactory.getLogger(ImportData.class);

    public final static String NAME = "importdata";

    public static final String FILE_PREFIX = "file://";

    /**
     * Minimum count of positional arguments left after option parsing: XML file, table name and
     * one input directory. More than this means several input directories.
     */
    static final int PARAM_NUM = 3;
    static final String XSD = "import.xsd";
    static final String BADLINES = "badlinesFile";
    static final String TEXTFILE = "textfile";
    static final String RCFILE = "rcfile";
    /**
     * Prefix and radix used by checkConf to read a separator written as a hexadecimal byte value
     * instead of literal text.
     */
    static final String HEX_PRE = "0x";
    static final int HEX = 16;

    final static String INPUT_FORMAT_KEY = "import.input.format";
    final static String SKIP_LINES_CONF_KEY = "import.skip.bad.lines";
    final static String BAD_LINES_OUTPUT_KEY = "import.bad.lines.output";
    final static String SEPARATOR_CONF_KEY = "import.separator";
    final static String HFILE_OUTPUT_CONF_KEY = "import.hfile.output";
    final static String ROWKEY_JAR_KEY = "import.rowkey.jar";
    final static String ROWKEY_CLASS_KEY = "import.rowkey.class";
    final static String COMPOSITE_COLUMN_JAR_KEY = "import.composite.column.jar";
    final static String COMPOSITE_COLUMN_CLASS_KEY = "import.composite.column.class";
    final static String MAPPER_CONF_KEY = "import.mapper.class";
    final static String SKIP_EMPTY_COLUMNS = "import.skip.empty.columns";
    final static String BADLINE_BUFFER_SIZE_CONF = "import.bad.lines.buffersize";
    final static String COMPOSITE_COLUMN_KEY = "import.composite.column";
    final static String IMPORT_TABLES_KEY = "import.tables.name";
    final static String USER_DEFINED_ROWKEY = "user.defined.rowkey";
    final static String USER_DEFINED_COMPOSITE_COLUMN = "user.defined.composite.column";
    final static String USER_DEFINED_TS = "import.data.timestamp";

    final static int DEFAULT_BUFFER_SIZE = 4096;
    final static String DEFAULT_SEPARATOR = "\t";

    final static String CONFIG_OF_HBASE_CLUSTER = "import.cluster.hbase.config";
    final static String CONFIG_OF_YARN_CLUSTER = "import.cluster.yarn.config";

    /**
     * Platform line break, used only to format the usage text; the field separator of the data is
     * SEPARATOR_CONF_KEY.
     */
    private final static String SEPARATOR = System.getProperty("line.separator");

    /**
     * Parsed XML stored by checkXML and later handed to ProtoHandler.createProto in run; it is
     * null until checkXML succeeds.
     */
    private static Document document = null;
    /**
     * Set from the result of createProto; it decides whether setThirdJars ships the proto jar and
     * whether run's finally block deletes the jar directory.
     */
    private static boolean hasProto = false;
    /**
     * Second positional argument, set by run before checkConf, which uses it to name the bad-lines
     * directory.
     */
    private static String tableName;

    private final static String CONFIG_FOR_DUAL_CLUSTER = "hbase-common.xml";

    /**
     * Boolean key read from the HBase cluster configuration; when true, ZooKeeper SSL client flags
     * are added to the task JVM options.
     */
    @VisibleForTesting
    protected static final String HBASE_ZK_SSL_ENABLED = "HBASE_ZK_SSL_ENABLED";
    @VisibleForTesting
    protected static final String ZK_SSL_CLIENT_JVMFLAGS = "-Dzookeeper.clientCnxnSocket=ClientCnxnSocketNetty"
            + " -Dzookeeper.client.secure=true";

    private static final int SUCCESS = 0;
    private static final int FAIL = -1;

    /**
     * Is cluster isolation enabled.
     */
    private static boolean isCrossClusterEnabled = false;

    /**
     * Both are loaded in checkConf only when cross-cluster mode turns on, and stay null otherwise.
     */
    private static Configuration hbaseConf;
    private static Configuration yarnConf;

    /**
     * Sets up the actual job.
     *
     * @param conf The current configuration.
     * @param args The command line parameters.
     * @return The newly created job.
     * @throws java.io.IOException When setting up the job fails.
     */
    public static Job createSubmittableJob(Configuration conf, String[] args)
            throws IOException, ClassNotFoundException {

        // A mapper class named in the configuration replaces ImportDataMapper; a name that cannot
        // be loaded ends setup with ClassNotFoundException.
        String mapperClassName = conf.get(MAPPER_CONF_KEY);
        Class mapperClass = mapperClassName != null ? Class.forName(mapperClassName) : ImportDataMapper.class;

        // tmpjars and the merged cluster settings must be in conf before Job.getInstance, because
        // the job takes its own copy of the configuration.
        setThirdJars(conf);

        // merge copies every entry of the second configuration into conf, so on keys both clusters
        // define, the YARN value merged last wins.
        if (isCrossClusterEnabled) {
            HBaseConfiguration.merge(conf, hbaseConf);
            HBaseConfiguration.merge(conf, yarnConf);
        }

        Job job = Job.getInstance(conf, NAME + "_" + tableName);
        job.setJarByClass(mapperClass);
        FileInputFormat.setInputDirRecursive(job, true);
        final int argsLength = args.length;

        // args[0] is the XML and args[1] the table, so inputs start at index 2; with five
        // arguments, args[2], args[3] and args[4] all become input paths.
        if (argsLength > PARAM_NUM) {
            // support multiple input paths given as separate arguments
            List<Path> pathList = new ArrayList<Path>();
            for (int i = 2; i < argsLength; i++) {
                LOG.info("add multi path:" + args[i]);
                pathList.add(new Path(args[i]));
            }
            Path[] inputDirs = pathList.toArray(new Path[pathList.size()]);
            LOG.info("inputDirs count:" + inputDirs.length);
            FileInputFormat.setInputPaths(job, inputDirs);
        } else {
            // args[2] is the path contain the data
            Path inputDir = new Path(args[2]);
            FileInputFormat.setInputPaths(job, new Path[]{inputDir});
        }

        job.setInputFormatClass(TextInputFormat.class);
        job.setMapperClass(mapperClass);

        // checkConf has already refused a run without this key, so the Path here gets a non-null
        // value.
        String hfileOutPath = conf.get(HFILE_OUTPUT_CONF_KEY);

        job.setReducerClass(ImportSortReducer.class);
        Path outputDir = new Path(hfileOutPath);
        FileOutputFormat.setOutputPath(job, outputDir);

        // configureIncrementalLoad below uses the table's regions to set the number of reduce
        // tasks and a total-order partitioner, so HFiles line up with region boundaries.
        job.setMapOutputKeyClass(ImmutableBytesWritable.class);
        job.setMapOutputValueClass(ImmutableBytesWritable.class);

        // The connection goes to the HBase cluster's own settings in cross-cluster mode; it is
        // needed only to read the table and its region locations, and it closes once the job is
        // configured.
        try (Connection conn = ConnectionFactory.createConnection(isCrossClusterEnabled ? hbaseConf : conf)) {
            Table table = conn.getTable(TableName.valueOf(tableName));
            HFileOutputFormat2.configureIncrementalLoad(job, table, conn.getRegionLocator(table.getName()));
        }

        // The first call ships the jars of HBase and of the job's mapper and key classes; the
        // second adds the jar that holds this class.
        TableMapReduceUtil.addDependencyJars(job);
        TableMapReduceUtil.addDependencyJars(job.getConfiguration(), ImportData.class);
        return job;
    }


    /**
     * Prints the cleaned error text, if any, and the full option help to standard error; it does
     * not exit.
     */
    public static void usage(final String errorMsg) {
        if (errorMsg != null && errorMsg.length() > 0) {
            System.err.println("ERROR: " + ContentUtil.replaceBlank(errorMsg));
        }
        String usage =
                "Usage: -D" + HFILE_OUTPUT_CONF_KEY + "=\"/path/for/output\" <xmlfile>"
                        + " <tablename> <inputdir>" + SEPARATOR + SEPARATOR +
                        "Imports the given input directory of data into the specified table." + SEPARATOR +
                        SEPARATOR +
                        "The columns definition of the data must be specified by XML." + SEPARATOR +
                        "You can define the rowkey's rule by XML or write your own implement class,"
                        + "pass the option:" + SEPARATOR +
                        "-D" + ROWKEY_JAR_KEY + "=\"/path/jar\" and -D" +
                        ROWKEY_CLASS_KEY + "=\"classname\"" + SEPARATOR +
                        "You can combine the specified "
                        + "columns by XML or write your own implement class,pass the option:" + SEPARATOR +
                        "-D" + COMPOSITE_COLUMN_JAR_KEY + "=\"/path/jar\" and -D" +
                        COMPOSITE_COLUMN_CLASS_KEY + "=\"classname\"" +
                        SEPARATOR +
                        SEPARATOR +
                        "Other options that may be specified with -D include:" +
                        SEPARATOR +
                        "  -D" + SKIP_LINES_CONF_KEY + "=false - fail if encountering an invalid "
                        +
                        "line" + SEPARATOR +
                        "  -D" + SKIP_EMPTY_COLUMNS + "=true - Skip the columns" +
                        " when no value is configured" + SEPARATOR +
                        "  -D" + BAD_LINES_OUTPUT_KEY + "=" +
                        "\"/path/badlines/output\" - copy the invalid line to output" + SEPARATOR +
                        "  '-D" + SEPARATOR_CONF_KEY + "=|' - eg separate on pipes instead of tabs" +
                        SEPARATOR +
                        "  -D" + "import.xml.tmp" + "=\"/path\" - a " +
                        "temporary directory for checking xml files" + SEPARATOR +
                        "  -D" + MAPPER_CONF_KEY + "=my.Mapper" +
                        " - A user-defined Mapper to use instead of ImportDataMapper" +
                        SEPARATOR +
                        "  -D" + USER_DEFINED_TS + "=timestampInMilliseconds" +
                        " - a timestamp in milliseconds to replace the default one of KV" + SEPARATOR +
                        "For performance consider the following options:" +
                        SEPARATOR +
                        "  -Dmapred.map.tasks.speculative.execution=false" +
                        SEPARATOR +
                        "  -Dmapred.reduce.tasks.speculative.execution=false";

        System.err.println(usage);
    }

    /**
     * Checks the rowkey pair first and stops at the first invalid pair, so the composite pair is
     * not checked when the rowkey jar fails.
     */
    private static int checkUserJar(Configuration conf) {
        if (checkUserDefinedJar(conf, ROWKEY_JAR_KEY, ROWKEY_CLASS_KEY, USER_DEFINED_ROWKEY)) {
            return FAIL;
        }

        if (checkUserDefinedJar(conf,
                COMPOSITE_COLUMN_JAR_KEY, COMPOSITE_COLUMN_CLASS_KEY, USER_DEFINED_COMPOSITE_COLUMN)) {
            return FAIL;
        }
        return SUCCESS;
    }

    /**
     * Returns true on error, the opposite sense of a success flag. Nothing is checked or marked
     * unless both the jar key and the class key are set, so a jar given without its class is
     * silently ignored.
     */
    private static boolean checkUserDefinedJar(Configuration conf,
                                               String userDefinedJar,
                                               String userDefinedClass,
                                               String userDefinedConfig) {
        String jarPath = conf.get(userDefinedJar);
        if (jarPath != null && conf.get(userDefinedClass) != null) {
            // The suffix test is case-sensitive, so a name ending in ".JAR" is rejected.
            if (!jarPath.endsWith(".jar")) {
                usage("User defined " + jarPath + " is not jar file.");
                return true;
            }
            // The jar path is checked on the local disk of the submitting machine, not on a
            // cluster file system.
            File userDefinedJarFile = new File(jarPath);
            if (!userDefinedJarFile.exists()) {
                usage("User defined " + userDefinedJarFile + " not exist.");
                return true;
            }
            conf.setBoolean(userDefinedConfig, true);
        }
        return false;
    }

    /**
     * Does some validation with the command line parameters.
     */
    private static int checkConf(Configuration conf) throws IOException {

        // Steps run in a fixed order: output check, bad-lines path, separator encoding, then
        // cross-cluster setup; a missing output path stops before any of the others.
        if (conf.get(HFILE_OUTPUT_CONF_KEY) == null) {
            usage("Must specify the HFile output.");
            return FAIL;
        }

        String badlinesPath = conf.get(BAD_LINES_OUTPUT_KEY);
        if (badlinesPath != null) {
            // Each run gets its own bad-lines subdirectory: "/out/bad" with table "ns:t1" at 123
            // ms becomes "/out/bad/nst1_123", with the colon removed from the name.
            conf.set(BAD_LINES_OUTPUT_KEY, badlinesPath + File.separator +
                    tableName.replaceAll(":", "") + '_' + System.currentTimeMillis());
        }

        // The separator is stored Base64-encoded so any byte survives in the configuration. "0x7C"
        // or "0X7C" gives one byte of 124, and the int-to-byte cast keeps only the low 8 bits.
        // Text without the prefix is UTF-8 encoded, so "||" gives two bytes. A non-hex value after
        // "0x" throws NumberFormatException.
        String actualSeparator = conf.get(SEPARATOR_CONF_KEY);
        if (actualSeparator != null) {
            byte[] separatorBytes = null;
            if (actualSeparator.toLowerCase(Locale.ENGLISH).startsWith(HEX_PRE)) {

                separatorBytes = new byte[]{(byte) Integer.parseInt(
                        actualSeparator.substring(HEX_PRE.length()), HEX)};
            } else {
                separatorBytes = Bytes.toBytes(actualSeparator);
            }
            conf.set(SEPARATOR_CONF_KEY, Base64.getEncoder().encodeToString(separatorBytes));
        }

        String hbaseConfPath = conf.get(CONFIG_OF_HBASE_CLUSTER);
        String yarnConfPath = conf.get(CONFIG_OF_YARN_CLUSTER);

        LOG.info("hbaseConf: {}", hbaseConfPath);
        LOG.info("yarnConf: {}", yarnConfPath);

        // Cross-cluster mode needs both directory keys non-empty and a core-site.xml in each
        // directory; otherwise the job runs on the single cluster of conf.
        isCrossClusterEnabled = !StringUtils.isEmpty(hbaseConfPath)
                && !StringUtils.isEmpty(yarnConfPath)
                && checkCoreConfig(conf, hbaseConfPath, yarnConfPath);
        if (isCrossClusterEnabled) {
            if (hbaseConfPath == null) {
                throw new IllegalArgumentException("Config of HBase cluster is required when cross clusters enabled.");
            }
            if (yarnConfPath == null) {
                throw new IllegalArgumentException("Config of Yarn cluster is required when cross clusters enabled.");
            }
            // Each cluster configuration is built from the *-site.xml files in its directory.
            hbaseConf = loadConfFromPath(hbaseConfPath);
            yarnConf = loadConfFromPath(yarnConfPath);

            // This may edit yarnConf in place, and createSubmittableJob later merges yarnConf into
            // the job configuration.
            checkZkSslEnabled(hbaseConf, yarnConf);

            LOG.info("Loaded cross clusters config.");
        }

        return SUCCESS;
    }

    /**
     * Looks only on the local file system. It returns false, with a warning, as soon as either
     * cluster directory lacks core-site.xml.
     */
    @VisibleForTesting
    static boolean checkCoreConfig(Configuration conf,
                                   String hbaseConfPath,
                                   String yarnConfPath)
            throws IOException {
        try (FileSystem fs = FileSystem.getLocal(conf)) {
            if (!fs.exists(new Path(hbaseConfPath, "core-site.xml"))) {
                LOG.warn("Core config of HBase cluster is missing, fallback to single cluster task.");
                return false;
            }
            if (!fs.exists(new Path(yarnConfPath, "core-site.xml"))) {
                LOG.warn("Core config of Yarn cluster is missing, fallback to single cluster task.");
                return false;
            }
        }
        return true;
    }

    /**
     * Starts from a fresh Configuration with Hadoop defaults and adds five site files. For keys
     * set in more than one file, the file added later takes precedence unless the key is marked
     * final.
     */
    @VisibleForTesting
    protected static Configuration loadConfFromPath(String confPath) {
        Configuration conf = new Configuration();
        conf.addResource(new Path(confPath, "core-site.xml"));
        conf.addResource(new Path(confPath, "hbase-site.xml"));
        conf.addResource(new Path(confPath, "hdfs-site.xml"));
        conf.addResource(new Path(confPath, "mapred-site.xml"));
        conf.addResource(new Path(confPath, "yarn-site.xml"));
        return conf;
    }

    /**
     * Null configurations are tolerated. The flags are added only when the HBase side sets the SSL
     * key to true and a YARN configuration exists.
     */
    @VisibleForTesting
    protected static void checkZkSslEnabled(Configuration hbaseConf, Configuration yarnConf) {
        boolean zkSslEnabled = false;
        if (hbaseConf != null) {
            zkSslEnabled = hbaseConf.getBoolean(HBASE_ZK_SSL_ENABLED, false);
        }
        if (zkSslEnabled && yarnConf != null) {
            // Add the ZooKeeper SSL client flags to the map and reduce task JVM options.
            appendZkSslFlag(yarnConf, "mapreduce.admin.map.child.java.opts");
            appendZkSslFlag(yarnConf, "mapreduce.admin.reduce.child.java.opts");
        }
    }

    /**
     * The contains check makes repeated calls add the flags only once. An unset option becomes a
     * leading space followed by the flags.
     */
    private static void appendZkSslFlag(Configuration yarnConf, String configName) {
        String optsValue = yarnConf.get(configName, "");
        if (!optsValue.contains(ZK_SSL_CLIENT_JVMFLAGS)) {
            yarnConf.set(configName, optsValue + " " + ZK_SSL_CLIENT_JVMFLAGS);
        }
    }

    /**
     * Validates against the cluster configurations when cross-cluster mode is on, so checkConf
     * must run first. A UsageException becomes a usage message and FAIL, while an IOException
     * propagates to run.
     */
    protected static int checkXML(final String xml, final Configuration conf) throws IOException {
        XMLChecker checker = new XMLChecker();
        try {
            document = isCrossClusterEnabled
                    ? checker.checkXML(xml, tableName, hbaseConf, yarnConf, false)
                    : checker.checkXML(xml, tableName, conf, false);
        } catch (UsageException e) {
            usage(e.getMessage());
            return FAIL;
        }
        return SUCCESS;
    }

    /**
     * judge whether the third jars (the jar which is belonged to the column needs to be protected) will be added
     */
    private static void setThirdJars(final Configuration conf) {

        StringBuilder builder = new StringBuilder();
        if (hasProto) {
            String protoFileDir = conf.get("hbase.composite.jar.path", ProtoHandler.PROTOBASE);
            String protoJar = conf.get("hbase.composite.jar.name", "proto4composite.jar");
            builder.append(FILE_PREFIX).append(protoFileDir).append(File.separator).append(protoJar).append(",");

            // ship the generated proto jar with the job
            conf.set("tmpjars", builder.substring(0, builder.length() - 1).replace("\\", "/"));
        }
        String userRowkey = conf.get(ROWKEY_JAR_KEY);
        String userCompositeColumn = conf.get(COMPOSITE_COLUMN_JAR_KEY);
        String userJars = null;

        if (userRowkey != null && userCompositeColumn != null) {
            userJars = FILE_PREFIX + userRowkey + ',' + FILE_PREFIX + userCompositeColumn;
        } else if (userCompositeColumn != null) {
            userJars = FILE_PREFIX + userCompositeColumn;
        } else if (userRowkey != null) {
            userJars = FILE_PREFIX + userRowkey;
        }

        if (userJars != null) {
            conf.set("tmpjars", 0 != builder.length() ? builder.toString() + userJars : userJars);
        }
    }


    public static void setTableName(String tableName) {
        ImportData.tableName = tableName;
    }

    public static void setProto(boolean isProto) {
        ImportData.hasProto = isProto;
    }

    /**
     * Runs the import tool from the command line.
     *
     * @throws Exception When running the job fails.
     */
    public static void main(String[] args) throws Exception {
        // ToolRunner applies the generic options to this tool's configuration before calling run
        // with the remaining arguments.
        int status = ToolRunner.run(new ImportData(), args);
        // The first raw argument can act as a marker that skips System.exit, letting a caller in
        // the same JVM read the status instead.
        if (args.length == 0 || !"hbase.test.avoid.system.exit".equals(args[0])) {  //if running in testing environment, we don't exit
            System.exit(status);
        }
    }

    @Override
    public int run(String[] args) throws Exception {

        // HBaseConfiguration.create layers the HBase default and site resources under the supplied
        // configuration; the dual-cluster file is added as a classpath resource.
        Configuration conf = HBaseConfiguration.create(getConf());
        conf.set("fs.viewfs.mounttable.ClusterX.homedir", "/user");
        conf.addResource(CONFIG_FOR_DUAL_CLUSTER);

        setConf(conf);

        // Generic options such as -D are removed, leaving only the XML, table and input arguments.
        String[] otherArgs =
                new GenericOptionsParser(getConf(), args).getRemainingArgs();

        /*
         * check the minimal parameter count
         */

        if (PARAM_NUM > otherArgs.length) {
            usage("Wrong number of arguments: " + otherArgs.length);
            return FAIL;
        }

        // The table name must be set before checkConf, which builds the bad-lines path from it,
        // and before checkXML, which passes it to XMLChecker.
        setTableName(otherArgs[1]);

        /*
         * check the conf
         */
        if (checkConf(getConf()) == FAIL) {
            return FAIL;
        }
        /*
         * check the userJar
         */
        if (checkUserJar(getConf()) == FAIL) {
            return FAIL;
        }
        /*
         * check the xml
         */
        if (checkXML(otherArgs[0], getConf()) == FAIL) {
            return FAIL;
        }

        // Created outside the condition so the finally block can clean the proto jar directory
        // whatever path is taken.
        ProtoHandler protoHandler = new ProtoHandler(getConf());
        // Given a value up front so the finally block always has one to pass. When a proto jar is
        // generated, the same millisecond value ends the jar directory, for example "<base>/1234",
        // and cleanJarDir(1234) later removes that directory.
        long currentTime = System.currentTimeMillis();
        // With a user-defined composite class no proto is generated, so hasProto keeps its
        // previous value.
        if (!getConf().getBoolean(USER_DEFINED_COMPOSITE_COLUMN, false)) {
            String protoFileDir = getConf().get("hbase.composite.jar.path", ProtoHandler.PROTOBASE);
            currentTime = System.currentTimeMillis();
            protoFileDir = protoFileDir + File.separator + currentTime;
            getConf().set("hbase.composite.jar.path", protoFileDir);

            /*
             * generate the composite column
             */
            setProto(protoHandler.createProto(document));
        }


        // The finally block cleans temporary files whether the job succeeds, fails or throws.
        try {
            // user defined timestamp
            long userDefinedTs = conf.getLong(USER_DEFINED_TS, Long.MAX_VALUE);
            if (userDefinedTs < 0) {
                throw new IllegalArgumentException("Timestamp must not be negative.");
            }

            /*
             * create the job
             */
            Job job = createSubmittableJob(getConf(), otherArgs);

            // A failed job returns 1, which differs from the FAIL value of -1 used for argument
            // and configuration errors.
            if (!job.waitForCompletion(true)) {
                return 1;
            }

            // Removes the XML copy kept on the cluster file system after the job succeeds; an
            // IOException during deletion is only logged and the run still reports success.
            try (FileSystem fs = FileSystem.newInstance(getConf())) {
                fs.delete(fs.makeQualified(new Path(getConf().get("import.xml.hdfs.path"))), true);
            } catch (IOException e) {
                LOG.error("Failed to delete configuration file on HDFS.", ContentUtil.fixExceptionToIOE(e));
            }

            return SUCCESS;
        } finally {
            // clear temporary proto file
            if (hasProto) {
                protoHandler.cleanJarDir(currentTime);
            }
            /*
             * clear the xml check result file path
             */
            String tmpXsdPath = conf.get("import.xml.tmp",
                    XMLChecker.TMP_XSD_PATH);
            File dir = FileUtils.getFile(tmpXsdPath);
            if (dir.isDirectory() && dir.exists()) {
                FileUtils.deleteDirectory(dir);
            }
            LOG.info("Clear the xml check result tmp path:" + tmpXsdPath);
        }
    }


    /**
     * xml document parser
     *
     */
    static class Parser {
        /**
         * Parsed once in the constructor and read by both getRegulations and getQualifiers.
         */
        private final Document document;

        /**
         * construct document tree
         *
         */
        Parser(Configuration conf) {
            try (
                    FileSystem fs = FileSystem.newInstance(conf);
                    InputStream input = fs.open(fs.makeQualified(new Path(conf.get("import.xml.hdfs.path"))))
            ) {
                SAXReader reader = new SAXReader();
                // Fix XXE vulnerability.
                reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                document = reader.read(input);
            } catch (IOException | DocumentException | SAXException e) {
                throw new BulkloadRuntimeException("Fail to read XML file.", ContentUtil.fixExceptionToIOE(e));
            }
        }


        /**
         * get regulations.
         *
         * @param isUserDefinedRowkey    is user defined rowkey.
         * @param isUserDefinedComposite is user defined composite column.
         */
        protected RegulationDomain[] getRegulations(final boolean isUserDefinedRowkey,
                                                    final boolean isUserDefinedComposite) {
            List<Node> roots = document.selectNodes("/configuration/import");
            List<RegulationDomain> regulationList = new ArrayList<RegulationDomain>(10);

            List<String> allColumn = null;
            List<String> allIndex = null;
            List<String> allType = null;

            for (int i = 0; i < roots.size(); i++) {
                Node root = roots.get(i);

                RegulationDomain regulationDomain = new RegulationDomain();

                allColumn = XMLUtil.getValues(root, "columns/column");
                allIndex = XMLUtil.getAttributes(root, "columns/column", "index");
                allType = XMLUtil.getAttributes(root, "columns/column", "type");

                String id = ((Element) root).attribute("id").getValue();
                regulationDomain.setId(id);
                int columnsNum = Integer.valueOf(((Element) root).attribute("column_num").getValue().trim());
                regulationDomain.setColumnsNum(columnsNum);

                // One AssembleHandler per import element is shared by the bad-lines and rowkey
                // steps.
                AssembleHandler assembleHandler = new AssembleHandler();

                setNormal(root, allColumn, allIndex, allType, regulationDomain);
                setComposite(root, allColumn, allIndex, regulationDomain, isUserDefinedComposite);
                setBadlines(root, allColumn, allIndex, allType, regulationDomain, assembleHandler, i);
                // Badlines are always processed, but the rowkey expression is skipped when a
                // user-defined rowkey class was registered.
                if (!isUserDefinedRowkey) {
                    setRowkey(root, allColumn, allIndex, allType, regulationDomain, assembleHandler, i);
                }

                regulationList.add(regulationDomain);
            }

            return regulationList.toArray(new RegulationDomain[regulationList.size()]);
        }


        /**
         * For each qualifier, finds the source column by name and stores its 0-based position and
         * its type in parallel arrays. For example, a column with index="3" and type="int" gives
         * position 2 and INT. A qualifier naming no declared column makes indexOf return -1, and
         * get(-1) throws. A type with no matching ColumnTypeEnum constant throws
         * IllegalArgumentException.
         */
        private void setNormal(Node root, List<String> allColumn, List<String> allIndex,
                               List<String> allType, RegulationDomain regulationDomain) {
            List<Node> column = XMLUtil.getElements(root, "qualifiers/normal");
            List<Integer> columnIndex = new ArrayList<Integer>(200);
            List<ColumnTypeEnum> columnType = new ArrayList<ColumnTypeEnum>(200);
            String indexStr;
            int indexInt;
            for (Node colNode : column) {
                List<String> columnNameList =
                        XMLUtil.getAttributes(colNode, "qualifier", "column");
                for (String name : columnNameList) {
                    indexStr = allIndex.get(allColumn.indexOf(name));
                    indexInt = Integer.valueOf(indexStr);
                    columnIndex.add(indexInt - 1);
                    String type = allType.get(allColumn.indexOf(name));
                    ColumnTypeEnum typeEnum = ColumnTypeEnum.valueOf(type.toUpperCase(Locale.ENGLISH));
                    columnType.add(typeEnum);
                }
            }
            regulationDomain.setColumnIndex(columnIndex.toArray(new Integer[columnIndex.size()]));
            regulationDomain.setColumnType(columnType.toArray(new ColumnTypeEnum[columnType.size()]));
        }


        /**
         * Each composite yields an array of 0-based source positions; columns with indexes 1 and 4
         * give {0, 3}. When no user-defined composite class is set, each composite's qualifier
         * class is loaded through the thread context class loader and created with its no-argument
         * constructor. Otherwise the handler array stays empty while the index arrays are still
         * filled.
         */
        private void setComposite(Node root, List<String> allColumn, List<String> allIndex,
                                  RegulationDomain regulationDomain, boolean isUserDefinedComposite) {
            List<Node> composites = XMLUtil.getElements(root, "qualifiers/composite");
            List<Integer[]> compositeIndex = new ArrayList<Integer[]>(200);
            List<CompositeHandlerInterface> compositeHandler = new ArrayList<CompositeHandlerInterface>(200);

            try {

                for (Node composite : composites) {
                    List<Integer> compositeColumnIndex = new ArrayList<Integer>(200);
                    List<String> columnName = XMLUtil.getValues(composite, "columns/column");
                    for (String name : columnName) {
                        String indexStr = allIndex.get(allColumn.indexOf(name));
                        int indexInt = Integer.valueOf(indexStr);
                        compositeColumnIndex.add(indexInt - 1);
                    }
                    compositeIndex.add(compositeColumnIndex.toArray(new Integer[compositeColumnIndex.size()]));

                    if (!isUserDefinedComposite) {
                        Node qual = XMLUtil.getElements(composite, "qualifier").get(0);
                        String compositeClassName = ((Element) qual).attribute("class").getValue();
                        CompositeHandlerInterface handler = (CompositeHandlerInterface) Class
                                .forName(compositeClassName, true, Thread.currentThread().getContextClassLoader())
                                .newInstance();
                        compositeHandler.add(handler);
                    }

                }
            } catch (InstantiationException e) {
                throw new BulkloadRuntimeException("Fail to get handler for composite columns.", e);
            } catch (IllegalAccessException e) {
                throw new BulkloadRuntimeException("Fail to get handler for composite columns.", e);
            } catch (ClassNotFoundException e) {
                throw new BulkloadRuntimeException("Fail to get handler for composite columns.", e);
            }
            regulationDomain.setCompositeColumnIndex(compositeIndex.toArray(new Integer[compositeIndex.size()][]));
            regulationDomain.setCompositeColumnHandler(
                    compositeHandler.toArray(new CompositeHandlerInterface[compositeHandler.size()]));
        }


        /**
         * The badlines expression is optional, and hasBadlines is reset to false first so an
         * import without one keeps no badlines rule. assemble rewrites the expression and fills
         * the types, indexes and replacers lists; a null result throws BadlinesException.
         */
        private void setBadlines(Node root, List<String> allColumn, List<String> allIndex,
                                 List<String> allType, RegulationDomain regulationDomain, AssembleHandler assembleHandler, int index) {
            String badlines = XMLUtil.getSingleValue(root, "badlines");
            LOG.info("Badlines is : " + badlines);
            /*
             * set badlines, if badlines is null, then ignore
             */
            regulationDomain.setHasBadlines(false);
            if (!ContentUtil.isEmptyOrNullString(badlines)) {
                List<Integer> indexs = new ArrayList<Integer>(200);
                List<String> replacers = new ArrayList<String>(200);
                List<String> types = new ArrayList<String>(200);
                List<ColumnTypeEnum> columnType = new ArrayList<ColumnTypeEnum>(200);
                badlines = assembleHandler.assemble(badlines, allColumn, allType, allIndex, types, indexs,
                        replacers);
                if (badlines == null) {
                    throw new BadlinesException("Badlines expression evaluation failed.");
                }
                LOG.info("Badlines expression is : " + badlines);
                for (String type : types) {
                    ColumnTypeEnum typeEnum = ColumnTypeEnum.valueOf(type.toUpperCase(Locale.ENGLISH));
                    columnType.add(typeEnum);
                }
                regulationDomain.setHasBadlines(true);
                // The rewritten expression is compiled once here, with parallel arrays describing
                // the column values it uses.
                regulationDomain.setBadlines(new El(badlines));
                regulationDomain.setBadlinesIndex(indexs.toArray(new Integer[indexs.size()]));
                regulationDomain.setBadlinesReplacer(replacers.toArray(new String[replacers.size()]));
                regulationDomain.setBadlinesType(columnType.toArray(new ColumnTypeEnum[columnType.size()]));
            }
        }


        /**
         * The rowkey expression is required; an empty or missing one throws. It is rewritten by
         * assemble and compiled like the badlines expression, with index, replacer and type arrays
         * kept in parallel.
         */
        private void setRowkey(Node root, List<String> allColumn, List<String> allIndex,
                               List<String> allType, RegulationDomain regulationDomain, AssembleHandler assembleHandler, int index) {
            String rowkey = XMLUtil.getSingleValue(root, "rowkey");
            if (ContentUtil.isEmptyOrNullString(rowkey)) {
                throw new BulkloadRuntimeException("No rowkey expression here.");
            }
            LOG.info("Rowkey is : " + rowkey);
            List<Integer> indexs = new ArrayList<Integer>(200);
            List<String> replacers = new ArrayList<String>(200);
            List<String> types = new ArrayList<String>(200);
            List<ColumnTypeEnum> columnType = new ArrayList<ColumnTypeEnum>(200);
            rowkey = assembleHandler.assemble(rowkey, allColumn, allType, allIndex, types, indexs, replacers);
            if (rowkey == null) {
                throw new BulkloadRuntimeException("Rowkey expression evaluation failed.");
            }
            LOG.info("Rowkey expression is : " + rowkey);
            for (String type : types) {
                ColumnTypeEnum typeEnum = ColumnTypeEnum.valueOf(type.toUpperCase(Locale.ENGLISH));
                columnType.add(typeEnum);
            }
            regulationDomain.setRowkeyIndex(indexs.toArray(new Integer[indexs.size()]));
            regulationDomain.setRowkeyReplacer(replacers.toArray(new String[replacers.size()]));
            regulationDomain.setRowkeyType(columnType.toArray(new ColumnTypeEnum[columnType.size()]));
            regulationDomain.setRowkey(new El(rowkey));
        }


        /**
         * get qualifiers.
         *
         * @param qualifierMap filled with the family and qualifier pairs of each import id
         */
        protected void getQualifiers(Map<String, List<byte[][]>> qualifierMap) {

            List<Node> root = document.selectNodes("/configuration/import");

            for (Node node : root) {
                String id = ((Element) node).attribute("id").getValue();
                List<byte[][]> qualifierList = new ArrayList<byte[][]>(200);

                String family = null;

                List<Node> column = XMLUtil.getElements(node, "qualifiers/normal");
                for (Node colNode : column) {
                    List<String> rowkeys = new ArrayList<String>(50);
                    family = ((Element) colNode).attribute("family").getValue();
                    List<String> qualifiers = new ArrayList<String>(200);
                    List<Node> normalNode = XMLUtil.getElements(colNode, "qualifier");
                    for (Node columnInfo : normalNode) {
                        String columnName = ((Element) columnInfo).attribute("column").getValue();
                        // Columns listed in rowkeys are left out of the qualifier list; the list
                        // is recreated empty for each normal group.
                        if (rowkeys.contains(columnName)) {
                            continue;
                        }
                        // The qualifier name is the element's text, while its column attribute
                        // only names the source column.
                        String qualifierName = columnInfo.getStringValue();
                        qualifiers.add(qualifierName);
                    }
                    for (String qualifier : qualifiers) {
                        String[] qualStr = {family, qualifier};
                        byte[][] qualByte = Bytes.toByteArrays(qualStr);
                        qualifierList.add(qualByte);
                    }
                }

                List<Node> compositeCol = XMLUtil.getElements(node, "qualifiers/composite");
                for (Node colNode : compositeCol) {
                    family = ((Element) colNode).attribute("family").getValue();
                    // A composite contributes a single qualifier, taken from the text of its
                    // qualifier child, under the composite's own family attribute.
                    String qualifier = XMLUtil.getSingleValue(colNode, "qualifier");
                    String[] qualStr = {family, qualifier};
                    byte[][] qualByte = Bytes.toByteArrays(qualStr);
                    qualifierList.add(qualByte);
                }
                qualifierMap.put(id, qualifierList);
            }
        }
    }
}

/*
 * Runs a MapReduce job that turns delimited text files into HFiles for an HBase table that has
 * secondary indexes described in an XML file. run checks the positional arguments and -D options,
 * validates the XML (keeping the parsed document), may build a protobuf jar for composite columns,
 * and then builds the job and waits for it. createSubmittableJob first adds and enables any
 * XML-defined indexes the table lacks, then sets the job up to write region-partitioned HFiles
 * through the index-aware output format. The table name, parsed document and protobuf flag are
 * static fields shared by these steps, so setTableName and checkXML must run before the job is
 * created. After a successful job it merges bad-line files and deletes the XML copy on HDFS, and
 * in every case it removes the temporary directories.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import com.huawei.hadoop.hbase.tools.common.protobuf.ProtoHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.hindex.client.HIndexAdmin;
import org.apache.hadoop.hbase.hindex.client.impl.HIndexClient;
import org.apache.hadoop.hbase.hindex.common.HIndexSpecification;
import org.apache.hadoop.hbase.hindex.common.TableIndices;
import org.apache.hadoop.hbase.hindex.mapreduce.HIndexHFileOutputFormat2;
import org.apache.hadoop.hbase.hindex.protobuf.generated.HIndexProtos;
import org.apache.hadoop.hbase.hindex.server.builder.HIndexUtils;
import org.apache.hadoop.hbase.hindex.server.manager.HIndexManager;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.hbase.mapreduce.PutCombiner;
import org.apache.hadoop.hbase.mapreduce.PutSortReducer;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Import data to HBase with index.
 */
public class IndexImportData extends Configured implements Tool {
	/**
	 * Name of this 'program'.
	 */
	public final static String NAME = "indeximportdata";

	/**
	 * Used when import.mapper.class is not set.
	 */
	final static Class<IndexImportDataMapper> DEFAULT_MAPPER = IndexImportDataMapper.class;

	private static final Log LOG = LogFactory.getLog(IndexImportData.class);

	private static final String SEPARATOR = System.getProperty("line.separator");

	/**
	 * Set by checkXML and passed to ProtoHandler.createProto in run.
	 */
	private static Document document = null;

	/**
	 * Set from the result of createProto. It decides whether setThirdJars ships the generated
	 * proto jar and whether run cleans up the jar directory.
	 */
	private static boolean hasProto = false;

	/**
	 * Holds the second positional argument. It is read by checkConf, job setup, index creation and
	 * the bad-lines path, so it must be set first.
	 */
	private static String tableName;

	/**
	 * Position counter that pairs each qualifier element with the text value at the same index. It
	 * is reset to 0 for each index_column.
	 */
	private static int qualifierNameIndex;

	/**
	 * Sets up the actual job.
	 *
	 * @param conf              The current configuration.
	 * @param args              The command line parameters.
	 * @return The newly created job.
	 * @throws java.io.IOException When setting up the job fails.
	 * @throws ClassNotFoundException When the configured mapper class cannot be found.
	 */
	public static Job createSubmittableJob(Configuration conf, String[] args) throws IOException, ClassNotFoundException {

		// If the mapper is non-standard, we need mapper to get additional classes.
		String mapperClassName = conf.get("import.mapper.class");
		// Class.forName throws ClassNotFoundException when the named mapper is not on the client
		// classpath.
		Class mapperClass = mapperClassName != null ? Class.forName(mapperClassName) : DEFAULT_MAPPER;
		// Must come before Job.getInstance, because the job copies the configuration and later
		// changes to conf would not reach it.
		setThirdJars(conf);// Set the third jar list.

		// args[0] is the XML file, args[1] the table name and args[2] the input directory.
		Path inputDir = new Path(args[2]);
		conf.set("hbase.mapreduce.inputtable", tableName);

		// create index table
		createIndexTable(conf);

		Job job = Job.getInstance(conf, NAME + "_" + tableName);

		job.setJarByClass(mapperClass);

		// Makes files in nested subdirectories of the input directory count as input too.
		FileInputFormat.setInputDirRecursive(job, true);
		FileInputFormat.setInputPaths(job, inputDir);
		job.setInputFormatClass(TextInputFormat.class);

		job.setMapperClass(mapperClass);

		// Never null here, because checkConf rejects a missing import.hfile.output.
		String hfileOutPath = conf.get("import.hfile.output");

		// The combiner merges Puts for the same row key on the map side. PutSortReducer then emits
		// each row's cells in sorted order, as HFile writing requires.
		job.setCombinerClass(PutCombiner.class);

		job.setReducerClass(PutSortReducer.class);

		Path outputDir = new Path(hfileOutPath);
		FileOutputFormat.setOutputPath(job, outputDir);

		job.setMapOutputKeyClass(ImmutableBytesWritable.class);
		job.setMapOutputValueClass(Put.class);

		// Configure the incremental load against the regions of the existing table.
		try (Connection conn = ConnectionFactory.createConnection(conf);
			 Table table = conn.getTable(TableName.valueOf(tableName));) {

			// Passes the table's index column family name to the tasks through the job
			// configuration.
			job.getConfiguration().set("index-family-name", HIndexUtils.getIndexColumnFamily(table.getDescriptor()));

			// configureIncrementalLoad sets the partitioner and the reducer count from the table's
			// region boundaries and installs HFileOutputFormat2. The next line must follow it to
			// replace that output format with the index-aware one.
			HFileOutputFormat2.configureIncrementalLoad(job, table.getDescriptor(),
					conn.getRegionLocator(TableName.valueOf(tableName)));
			job.setOutputFormatClass(HIndexHFileOutputFormat2.class);
		}

		// Ships the HBase and job jars with the job. The next call adds the jars that contain this
		// class and the index client.
		TableMapReduceUtil.addDependencyJars(job);

		TableMapReduceUtil.addDependencyJarsForClasses(job.getConfiguration(), IndexImportData.class, HIndexAdmin.class);

		return job;
	}

	private static void createIndexTable(Configuration conf) throws IOException {
		// Specs built from the XML. Those already on the table are dropped below, so rerunning
		// with the same XML adds nothing.
		List<HIndexSpecification> iSpecs = getIndexSpecifications(conf);
		List<HIndexSpecification> indices = new ArrayList<HIndexSpecification>(16);
		try (Connection conn = ConnectionFactory.createConnection(conf);
				HIndexAdmin iAdmin = HIndexClient.newHIndexAdmin(conn.getAdmin())) {
			List<Pair<HIndexSpecification, HIndexManager.IndexState>> indicesPair = iAdmin.listIndices(TableName.valueOf(tableName));
			// A null or empty listing leaves indices empty, so removeAll removes nothing.
			if (!(null == indicesPair || indicesPair.isEmpty())) {
				for (Pair<HIndexSpecification, HIndexManager.IndexState> pair : indicesPair) {
					indices.add(pair.getFirst());
				}
			}

			// Matching depends on HIndexSpecification.equals. For example, if the XML defines idx1
			// and idx2 and the table has idx1, only idx2 is added and enabled.
			if (iSpecs.removeAll(indices)) {
				LOG.info("Found table with " + indices + " indexes already created. Hence skipping them.");
			}

			if (iSpecs.isEmpty()) {
				LOG.info("Found no new index to add in table.");
			} else {
				TableIndices tableIndices = new TableIndices();
				tableIndices.addIndexes(iSpecs);
				// New indices are added first and then enabled by name. Enabling uses the names
				// turned from bytes into strings.
				iAdmin.addIndices(TableName.valueOf(tableName), tableIndices);
				List<String> indicesNames = new ArrayList<String>(iSpecs.size());
				for (HIndexSpecification index : iSpecs) {
					indicesNames.add(Bytes.toString(index.getName().copyBytes()));
				}
				iAdmin.enableIndices(TableName.valueOf(tableName), indicesNames);
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected static List<HIndexSpecification> getIndexSpecifications(Configuration conf) {
		Document doc = getXmlDocument(conf);
		// Each import element must contain an indices child. get(0) below throws when it is
		// absent.
		List<Node> root = doc.selectNodes("/configuration/import");
		List<HIndexSpecification> iSpecs = new ArrayList<HIndexSpecification>(16);
		for (Node node : root) {
			List<Node> indices = XMLUtil.getElements(node, "indices");
			List<Node> indexes = XMLUtil.getElements(indices.get(0), "index");
			for (Node index : indexes) {
				// The name attribute is required, because attribute returns null when it is
				// missing and getValue is then called on it.
				String indexName = ((Element) index).attribute("name").getValue();
				HIndexSpecification iSpec = new HIndexSpecification(indexName);
				List<Node> indexColumns = XMLUtil.getElements(index, "index_column");
				for (Node ic : indexColumns) {
					List<Node> icQualifiers = XMLUtil.getElements(ic, "qualifier");
					// Text values of the same qualifier elements, read in the same order, so index
					// i in both lists refers to the same qualifier.
					List<String> qualifierNames = XMLUtil.getValues(ic, "qualifier");
					qualifierNameIndex = 0;
					for (Node icq : icQualifiers) {
						String qualifierName = qualifierNames.get(qualifierNameIndex);
						String qualifierType = ((Element) icq).attributeValue("type");
						String family = ((Element) ic).attribute("family").getValue();
						// A qualifier without a type attribute is indexed as STRING.
						if (null == qualifierType) {
							LOG.info("Default value length and data type will be taken");
							iSpec.addIndexColumn(new HColumnDescriptor(family), qualifierName,
									HIndexProtos.ColumnQualifier.ValueType.STRING);
						} else {
							// Upper-cased so that, for example, type="string" resolves to STRING.
							// valueOf throws IllegalArgumentException for a name that is not an
							// enum constant.
							String qualifierTypeInUpperCase = qualifierType.toUpperCase(Locale.ENGLISH);
							iSpec.addIndexColumn(new HColumnDescriptor(family), qualifierName,
									HIndexProtos.ColumnQualifier.ValueType.valueOf(qualifierTypeInUpperCase));
						}
						qualifierNameIndex++;
					}
				}
				// A spec is added even when its index element has no index_column children.
				iSpecs.add(iSpec);
			}
		}
		return iSpecs;
	}

	/**
	 * Read the xml from HDFS and parse it.
	 *
	 * @param conf
	 * @return the parsed document; a BulkloadRuntimeException is thrown if the xml can not be read.
	 */
	private static Document getXmlDocument(Configuration conf) {
		// newInstance returns an uncached FileSystem, so closing it here leaves shared instances
		// open.
		try (FileSystem fs = FileSystem.newInstance(conf);
				InputStream input = fs.open(fs.makeQualified(new Path(conf.get("import.xml.hdfs.path"))));) {

			SAXReader reader = new SAXReader();

			// Disallow DOCTYPE declarations to prevent external entity processing.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

			// Any I/O, parse or reader-feature failure is wrapped in BulkloadRuntimeException and
			// stops the import.
			return reader.read(input);
		} catch (IOException | DocumentException | SAXException e) {
			// should stop the process.
			throw new BulkloadRuntimeException("Fail to read XML file.", ContentUtil.fixExceptionToIOE(e));
		}
	}

	/**
	 * Print usage
	 *
	 * @param errorMsg
	 *            error message. Can be null.
	 */
	public static void usage(final String errorMsg) {
		// With a null or empty message only the usage text is printed.
		if (errorMsg != null && errorMsg.length() > 0) {
			System.err.println("ERROR: " + ContentUtil.replaceBlank(errorMsg));
		}

		String usage = new StringBuilder().append("Usage: -Dimport.hfile.output=\"/path/for/output\" <xmlfile> <tablename> <inputdir>")
				.append(SEPARATOR).append(SEPARATOR).append("Imports the given input directory of data into the specified table with index.").append(SEPARATOR).append(SEPARATOR)
				.append("The columns definition of the data must be specified by XML.").append(SEPARATOR).append("You can define the rowkey's rule by XML or write your own implement class,pass the option:")
				.append(SEPARATOR).append("-D").append("import.rowkey.jar").append("=\"/path/jar\" and -D").append("import.rowkey.class")
				.append("=\"classname\"").append(SEPARATOR).append("You can combine the specified columns by XML or write your own implement class,pass the option:")
				.append(SEPARATOR).append("-D").append("import.composite.column.jar").append("=\"/path/jar\" and -D")
				.append("import.composite.column.class").append("=\"classname\"").append(SEPARATOR).append(SEPARATOR)
				.append("Other options that may be specified with -D include:").append(SEPARATOR).append("  -D").append("import.skip.bad.lines")
				.append("=false - fail if encountering an invalid line").append(SEPARATOR).append("  -D").append("import.bad.lines.output")
				.append("=\"/path/badlines/output\" - copy the invalid line to output").append(SEPARATOR).append("  -D").append("import.skip.empty.columns")
				.append("=true - Skip the columns when no value is")
				.append("configured, and if index columns are skipped, we should set allow.partial.index.column.row to true.").append(SEPARATOR).append("  '-D")
				.append("import.separator").append("=|' - eg separate on pipes instead of tabs").append(SEPARATOR).append("  -D")
				.append("import.xml.tmp").append("=\"/path\" - a temporary directory for checking xml files").append(SEPARATOR).append("  -D")
				.append("import.mapper.class").append("=my.Mapper - A user-defined Mapper to use instead of ImportDataMapper")
				.append(SEPARATOR).append("For performance consider the following options:").append(SEPARATOR)
				.append("  -Dmapred.map.tasks.speculative.execution=false").append(SEPARATOR)
				.append("  -Dmapred.reduce.tasks.speculative.execution=false").toString();
		System.err.println(usage);
	}

	/**
	 * Each jar/class pair is checked only when both options are set. For example, a jar with no
	 * class is ignored and its user.defined flag stays false. It returns -1 at the first failing
	 * check.
	 */
	private static int checkUserJar(Configuration conf) {
		if (null != conf.get("import.rowkey.jar") && null != conf.get("import.rowkey.class")) {
			if (!conf.get("import.rowkey.jar").endsWith(".jar")) {
				usage("User defined import.rowkey.jar is not jar file.");
				return -1;
			}

			// The jar path is checked on the client's local filesystem, not on HDFS.
			File userDefinedJar = new File(conf.get("import.rowkey.jar"));
			if (!userDefinedJar.exists()) {
				usage("User defined import.rowkey.jar not exist.");
				return -1;
			}
			conf.setBoolean("user.defined.rowkey", true);
		}

		if (null != conf.get("import.composite.column.jar") && null != conf.get("import.composite.column.class")) {
			if (!conf.get("import.composite.column.jar").endsWith(".jar")) {
				usage("User defined import.composite.column.jar is not jar file.");
				return -1;
			}

			File userDefinedJar = new File(conf.get("import.composite.column.jar"));
			if (!userDefinedJar.exists()) {
				usage("User defined import.composite.column.jar not exist.");
				return -1;
			}
			conf.setBoolean("user.defined.composite.column", true);
		}
		return 0;
	}

	/**
	 * Returns -1 only when the HFile output option is missing. It also rewrites the bad-lines and
	 * separator options in place for the tasks.
	 */
	private static int checkConf(Configuration conf) {
		if (null == conf.get("import.hfile.output")) {
			usage("Must specify the HFile output.");
			return -1;
		}

		String badlinesPath = conf.get("import.bad.lines.output");
		if (null != badlinesPath) {
			// Gives each run its own directory, with the namespace colon removed. For example,
			// /bad with table ns:t becomes /bad/nst_ followed by the current milliseconds.
			conf.set("import.bad.lines.output",
					badlinesPath + File.separator + tableName.replaceAll(":", "") + '_' + System.currentTimeMillis());
		}

		String actualSeparator = conf.get("import.separator");
		if (null != actualSeparator) {
			byte[] separatorBytes = null;
			// A hex form such as 0x7C becomes the single byte 0x7C. The cast keeps only the low
			// byte of larger values.
			if (actualSeparator.toLowerCase(Locale.ENGLISH).startsWith("0x")) {
				// Handle separators in hexadecimal format, kept as a single byte
				separatorBytes = new byte[] { (byte) Integer.parseInt(actualSeparator.substring("0x".length()), 16) };
			} else {
				// Other separators are stored as their UTF-8 bytes, so a multi-character string
				// stays multi-byte.
				separatorBytes = Bytes.toBytes(actualSeparator);
			}
			// should encode first using Base64
			conf.set("import.separator", Base64.getEncoder().encodeToString(separatorBytes));
		}
		return 0;
	}

	/**
	 * A UsageException from the checker prints usage and gives -1. IOException is passed up to the
	 * caller.
	 */
	protected static int checkXML(String xml, Configuration conf) throws IOException {
		// check the configuration
		XMLChecker checker = new XMLChecker();
		try {
			document = checker.checkXML(xml, tableName, conf, true);
		} catch (UsageException e) {
			usage(e.getMessage());
			return -1;
		}
		return 0;
	}

	private static void setThirdJars(Configuration conf) {
		StringBuilder builder = new StringBuilder();
		if (hasProto) {
			String protoFileDir = conf.get("hbase.composite.jar.path", ProtoHandler.PROTOBASE);
			String protoJar = conf.get("hbase.composite.jar.name", "proto4composite.jar");
			builder.append("file://").append(protoFileDir).append(File.separator).append(protoJar).append(",");
			conf.set("tmpjars", builder.substring(0, builder.length() - 1).replace("\\", "/"));
		}

		String userRowkey = conf.get("import.rowkey.jar");
		String userCompositeColumn = conf.get("import.composite.column.jar");
		String userJars = null;
		// The rowkey jar is listed before the composite-column jar when both are given.
		if (null != userRowkey && null != userCompositeColumn) {
			userJars = "file://" + userRowkey + ',' + "file://" + userCompositeColumn;
		} else if (null != userCompositeColumn) {
			userJars = "file://" + userCompositeColumn;
		} else if (null != userRowkey) {
			userJars = "file://" + userRowkey;
		}

		if (null != userJars) {
			conf.set("tmpjars", 0 != builder.length() ? builder.toString() + userJars : userJars);
		}
	}

	public static void setTableName(String tableName) {
		IndexImportData.tableName = tableName;
	}

	/**
	 * Whether Protobuf is existed.
	 *
	 * @param isProto
	 */
	public static void setProto(boolean isProto) {
		hasProto = isProto;
	}

	/**
	 * Main entry point.
	 *
	 * @param args The command line parameters.
	 * @throws Exception When running the job fails.
	 */
	public static void main(String[] args) throws Exception {
		// ToolRunner applies the generic options and then calls run with the rest.
		int status = ToolRunner.run(new IndexImportData(), args);

		// prevent exit in unit tests.
		if (args.length == 0 || !"hbase.test.avoid.system.exit".equals(args[0]))
			System.exit(status);
	}

	public int run(String[] args) throws Exception {
		// Wraps the incoming configuration so HBase resource files are loaded on top of it.
		setConf(HBaseConfiguration.create(getConf()));
		// After the generic -D options are removed, exactly three positional arguments must
		// remain: XML file, table name and input directory.
		String[] otherArgs = new GenericOptionsParser(getConf(), args).getRemainingArgs();
		if (3 != otherArgs.length) {
			usage("Wrong number of arguments: " + otherArgs.length);
			return -1;
		}

		// Must come before checkConf, which uses the table name to build the bad-lines path.
		setTableName(otherArgs[1]);

		if (-1 == checkConf(getConf())) {
			return -1;
		}

		if (-1 == checkUserJar(getConf())) {
			return -1;
		}

		if (-1 == checkXML(otherArgs[0], getConf())) {
			return -1;
		}
		ProtoHandler protoHandler = new ProtoHandler(getConf());
		long currentTime = System.currentTimeMillis();
		// A proto jar is generated only when no user composite-column class was accepted. It goes
		// under a timestamped subdirectory, and currentTime is kept so the finally block cleans up
		// that same directory.
		if (!getConf().getBoolean("user.defined.composite.column", false)) {
			String protoFileDir = getConf().get("hbase.composite.jar.path", ProtoHandler.PROTOBASE);
			currentTime = System.currentTimeMillis();
			protoFileDir = protoFileDir + File.separator + currentTime;
			getConf().set("hbase.composite.jar.path", protoFileDir);
			setProto(protoHandler.createProto(document));
		}

		try {
			Job job = createSubmittableJob(getConf(), otherArgs);
			// Job failure returns 1, while argument and configuration errors return -1.
			if (!job.waitForCompletion(true)) {
				return 1;
			}

			String badlinesPath = getConf().get("import.bad.lines.output");
			// Bad-line files are merged only when skipping bad lines is enabled and an output path
			// was given.
			if (getConf().getBoolean("import.skip.bad.lines", false) && null != badlinesPath) {
				PackageUtil.combineFiles(getConf(), badlinesPath, "badlinesFile", true);
			}
			try (FileSystem fs = FileSystem.newInstance(getConf());) {
				// Failing to delete the XML copy on HDFS is only logged and does not change the
				// result.
				fs.delete(fs.makeQualified(new Path(getConf().get("import.xml.hdfs.path"))), true);
			} catch (IOException e) {
				LOG.error("Failed to delete configuration file on HDFS.", ContentUtil.fixExceptionToIOE(e));
			}
			return 0;
		} finally {
			// Runs on success, on job failure and on exceptions, so the generated jar directory
			// and the XML check directory are removed in every case.
			if (hasProto) {
				protoHandler.cleanJarDir(currentTime);
			}
			String tmpXsdPath = getConf().get("import.xml.tmp", XMLChecker.TMP_XSD_PATH);
			File dir = FileUtils.getFile(tmpXsdPath);
			// Only an existing directory is deleted, with its contents. The log line follows
			// either way.
			if (dir.isDirectory() && dir.exists()) {
				FileUtils.deleteDirectory(dir);
			}
			LOG.info("Clear the xml check result tmp path:" + tmpXsdPath);
		}
	}

}

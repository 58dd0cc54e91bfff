/*
 * Validates a bulk-load import XML against the target HBase table and stages a copy of it in HDFS.
 * checkXML parses the file with DOCTYPE declarations disallowed and selects the
 * /configuration/import nodes. It then runs the structural checks in checkXMLFormat, which include
 * validation against an XSD copied out of the classpath, and the data checks in checkXMLData,
 * which include comparing families with the live table. Only when both pass is the file copied to
 * the user's HDFS home, with its HDFS and local paths recorded in the Configuration. The parsed
 * Document is kept in a field because checkErrorLines validates it after checkXML has set it.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import com.huawei.hadoop.hbase.tools.Utils;
import com.huawei.hadoop.hbase.tools.common.expression.AssembleHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.security.UserGroupInformation;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.nutz.el.El;
import org.nutz.el.ElException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class XMLChecker {
  private static final Logger LOG = LoggerFactory.getLogger(XMLChecker.class);

  static final String XSD = "import.xsd";
  static final String INDEX_XSD = "index_import.xsd";
  static final String XML_PATH_KEY = "import.xml.path";
  static final String XML_TMP_KEY = "import.xml.tmp";
  static final String XML_HDFS_PATH_KEY = "import.xml.hdfs.path";
  static final char SEPARATOR = File.separatorChar;
  /**
   * Built once when the class loads, so every check in this JVM shares one directory such as
   * /tmp/<user>/hbase/xsd4import/<uuid>. It is used only when XML_TMP_KEY is not set.
   */
  static final String TMP_XSD_PATH = SEPARATOR + "tmp" + SEPARATOR + System.getProperty("user.name")
      + SEPARATOR + "hbase" + SEPARATOR +
      "xsd4import" + SEPARATOR + UUID.randomUUID();

  /**
   * Set by checkXML and read by checkErrorLines, so an instance keeps the last document parsed and
   * should not be shared by concurrent checks.
   */
  private Document document;

  /**
   * @param xml
   * @param tableName
   * @param conf
   * @return
   * @throws IOException
   * @throws UsageException
   */
  protected Document checkXML(String xml, String tableName, Configuration conf, Configuration yarnConf,
      boolean isIndexed) throws IOException,
      UsageException {
    // Fails fast before any file, HDFS or HBase work; yarnConf is not checked here and is used
    // only to open the FileSystem.
    if (ContentUtil.isEmptyString(xml) || ContentUtil.isEmptyString(tableName) || null == conf) {
      throw new UsageException("Params' wrong.");
    }
    File file = FileUtils.getFile(xml);
    SAXReader reader = new SAXReader();

    if (null == file) {
      throw new IOException("Failed to read XML file cause file is NULL.");
    }

    try {
      // Makes the reader reject any document that declares a DOCTYPE, so DTD-defined entities are
      // never expanded; such a file ends in the UsageException below.
      reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

      document = reader.read(file);
    } catch (DocumentException | SAXException e) {
      throw new UsageException("Fail to read XML file.", e);
    }

    // Every import element is collected, but the format checks and several data checks look only
    // at the first; the per-node loop in checkXMLData covers the rest.
    List<Node> roots = document.selectNodes("/configuration/import");
    if (ContentUtil.isNullList(roots)) {
      throw new UsageException("Format error in the XML file. Can't find correct tag <import>.");
    }

    // Format checks must run before data checks, because the data checks read attributes such as
    // family and column_num directly and assume they are present.
    checkXMLFormat(roots, conf, isIndexed);
    checkXMLData(roots, tableName, conf, isIndexed);
    // The FileSystem comes from yarnConf, while the recorded path goes into conf; with the
    // four-argument overload both are the same object. Try-with-resources closes this fresh
    // instance even when the method returns early.
    try (FileSystem fs = FileSystem.newInstance(yarnConf)) {
      // Millis and a random int are concatenated as text; the int may be negative, so 123 and -45
      // give the name "123-45".
      String fileName = String.valueOf(System.currentTimeMillis()) + new SecureRandom().nextInt();

      Path local = new Path(file.toString());

      // If no current user is found, null is returned and XML_PATH_KEY is never set, so callers
      // must treat null as failure.
      if (null == UserGroupInformation.getCurrentUser()) {
        LOG.error("Failed to get current user.");
        return null;
      }
      Path dest = new Path("/user" + File.separator +
          UserGroupInformation.getCurrentUser().getShortUserName() +
          File.separator + fileName);
      // the xml path in hdfs
      conf.set(XML_HDFS_PATH_KEY, dest.toString());
      dest = fs.makeQualified(dest);
      fs.copyFromLocalFile(local, dest);
    } catch (IOException e) {
      LOG.error("Failed to get/close file system.");
      throw e;
    }
    // Set only after the HDFS copy has succeeded, so its presence implies that XML_HDFS_PATH_KEY
    // was also set.
    conf.set(XML_PATH_KEY, xml);

    return document;
  }

  /**
   * @param xml
   * @param tableName
   * @param conf
   * @return
   * @throws IOException
   * @throws UsageException
   */
  protected Document checkXML(String xml, String tableName, Configuration conf, boolean isIndexed)
      throws IOException, UsageException {
    // Uses one Configuration both for HBase and for HDFS access.
    return checkXML(xml, tableName, conf, conf, isIndexed);
  }

  /**
   * @param importNodes
   * @throws UsageException
   */
  private void checkXMLFormat(List<Node> importNodes, Configuration conf, boolean isIndexed) throws UsageException {
    // Indexed imports are validated against a separate schema that allows the indices section.
    String xsdName = (isIndexed ? INDEX_XSD : XSD);
    String tmpXsdPath = conf.get(XML_TMP_KEY, TMP_XSD_PATH) + File.separator;
    File outputFile = FileUtils.getFile(tmpXsdPath + xsdName);

    if (null == outputFile) {
      LOG.error("Failed to get temp xsd file.");
      throw new UsageException("Failed to get temp xsd file.");
    }
    File dir = FileUtils.getFile(tmpXsdPath);

    // A failed mkdirs only warns; rewriteXsd then fails to create the file, and the error surfaces
    // as a UsageException.
    if (!dir.exists() && !dir.mkdirs()) {
      LOG.warn("Failed to create the directory {}",
          ContentUtil.replaceBlank(tmpXsdPath));
    }

    // The schema must be on disk before checkErrorLines, which reads it by path.
    rewriteXsd(xsdName, outputFile);

    // Only the first import node is checked here; absolute paths below search the whole document
    // anyway.
    Node node = importNodes.get(0);

    contentError(node, "/configuration/import/columns/column", new String[] { "index",
        "type" });

    // A non-empty result from XMLUtil.checkPath marks a problem with that path, so the qualifier
    // attribute check runs only when the normal section was found without one.
    String hasNormal =
        XMLUtil.checkPath(node, "qualifiers/normal", null, null);
    if (ContentUtil.isEmptyOrNullString(hasNormal)) {
      contentError(node, "/configuration/import/qualifiers/normal/qualifier", new String[] { "column" });
    }

    String hasComposite =
        XMLUtil.checkPath(node, "/configuration/import/qualifiers/composite", null, null);
    // When user.defined.composite.column is true, composite qualifiers are not required to carry a
    // class attribute.
    if (ContentUtil.isEmptyOrNullString(hasComposite) && !conf.getBoolean("user.defined.composite.column", false)) {
      contentError(node, "/configuration/import/qualifiers/composite/qualifier", new String[] { "class" });
    }

    checkXmlPath(isIndexed, node);

    // Schema validation runs last, after the cheaper targeted checks have had a chance to give a
    // more specific message.
    checkErrorLines(outputFile);
  }

  /**
   * @param xsdName
   * @param outputFile
   * @throws UsageException
   */
  private void rewriteXsd(String xsdName, File outputFile) throws UsageException {
    OutputStream out = null;

    // The schema is loaded relative to ImportData's package, not this class's; the stream is
    // closed by try-with-resources, and out is closed separately in finally.
    try (InputStream in = ImportData.class.getResourceAsStream(xsdName)) {
      FileAttribute<Set<PosixFilePermission>> attr = Utils.getDefaultFileAttribute(outputFile, true);
      EnumSet<StandardOpenOption> openOptions = EnumSet.of(StandardOpenOption.CREATE, StandardOpenOption.WRITE);

      // Creating the file through a channel first applies the permission attribute at creation
      // time. The stream opened next uses the default options, which truncate any existing
      // content.
      Files.newByteChannel(outputFile.toPath(), openOptions, attr).close();
      out = Files.newOutputStream(outputFile.toPath());
      int ch = 0;

      // Copies byte by byte; the output stream is unbuffered, so each byte is a separate write.
      while (-1 != (ch = in.read())) {
        out.write(ch);
      }
      out.flush();
    } catch (FileNotFoundException e) {
      LOG.error("Fail to rewrite the XSD.");

      throw new UsageException("Fail to rewrite the XSD.");
    } catch (IOException e) {
      throw new UsageException("Fail to rewrite the XSD.", e);
    } finally {
      if (null != out) {
        try {
          out.close();
        } catch (Exception e) {
          LOG.error("Failed to close FileOutputStream.");
        }
      }
    }
  }

  /**
   * @param isIndexed
   * @param node
   * @throws UsageException
   */
  private void checkXmlPath(boolean isIndexed, Node node) throws UsageException {
    // Only indexed imports are checked; any of the four index paths reported as a problem aborts
    // with the expected nesting order in the message.
    if (isIndexed) {
      if (!ContentUtil.isEmptyOrNullString(XMLUtil.checkPath(node, "/configuration/import/indices", null, null))
        || !ContentUtil.isEmptyOrNullString(XMLUtil.checkPath(node, "/configuration/import/indices/index", null, null))
        || !ContentUtil.isEmptyOrNullString(XMLUtil.checkPath(node, "/configuration/import/indices/index/index_column",
            null, null))
        || !ContentUtil.isEmptyOrNullString(XMLUtil.checkPath(node,
            "/configuration/import/indices/index/index_column/qualifier", null, null))) {
        throw new UsageException("Indices defined is in wrong format. That path should be ordered like this: "
            + "/configuration/import/indices/index/index_column/qualifier");
      }
    }
  }

  /**
   * @param outputFile
   * @throws UsageException
   */
  private void checkErrorLines(File outputFile) throws UsageException {
    String errorLines;
    try {
      // XMLUtil returns the failing line numbers as text; empty or null means the document matched
      // the schema.
      errorLines = XMLUtil.checkXMLByXSD(document, outputFile.getPath());
    } catch (ParserConfigurationException | SAXException e) {
      throw new UsageException("XSD parsing error.", e);
    }

    if (!ContentUtil.isEmptyOrNullString(errorLines)) {
      throw new UsageException("The " + errorLines + " line format error in the XML file.");
    }
  }

  /**
   * @param element
   * @param path
   * @param attr
   * @throws UsageException
   */
  private void contentError(Node element, String path, String[] attr) throws UsageException {
    // Passing the attribute names asks XMLUtil to verify they are present on each element at the
    // path; the returned text names the faulty tag.
    String error = XMLUtil.checkPath(element, path, attr, null);
    if (!ContentUtil.isEmptyOrNullString(error)) {
      throw new UsageException("The tag " + error + " format error in the XML file");
    }
  }

  /**
   * @param importNodes
   * @throws UsageException
   */
  private void checkXMLData(List<Node> importNodes, String tableName, Configuration conf, boolean isIndexed) throws UsageException, IOException {
    // check id
    Node node = importNodes.get(0);
    // The absolute path gathers the id of every import element, so two imports with the same id
    // are rejected.
    checkAndGetAttributes(node, "/configuration/import", "id");

    // Composite class names must be unique in the document unless user-defined composite columns
    // are enabled.
    if (!conf.getBoolean("user.defined.composite.column", false)) {
      checkAndGetAttributes(node, "/configuration/import/qualifiers/composite/qualifier", "class");
    }

    // Checking if all family defined exist in HBase
    checkFamilies(node, tableName, conf);

    if (isIndexed) {
      checkIndexFamilies(node, tableName, conf);
    }

    // Shared across all import nodes so that identical rowkeys in different imports can be
    // detected.
    Map<String, String> rowkeyMap = new HashMap<>(16);
    boolean userDefinedRowkey = conf.getBoolean("user.defined.rowkey",
        false);

    for (Node importNode : importNodes) {
      // check column
      List<String> columnIndex = checkAndGetAttributes(importNode, "columns/column", "index");
      // Column names must be unique within one import; normal and composite qualifiers are later
      // matched against this list.
      List<String> columnName = checkAndGetValues(importNode, "columns/column");

      checkColumnNum(importNode, columnIndex);

      checkType(importNode);

      // When user.defined.rowkey is true, the rowkey is neither required nor parsed.
      if (!userDefinedRowkey) {
        checkRowkey(importNode, rowkeyMap);
      }

      // check qualifiers
      checkAndGetAttributes(importNode, "qualifiers/normal", "family");
      checkNormal(importNode, columnName);
      checkComposite(importNode, columnName);
      if (isIndexed) {
        checkIndexColumnType(importNode);
        checkAndGetAttributes(importNode, "indices/index", "name");
        checkIndexColumnQualifier(importNode);
      }
    }
  }

  /**
   * @param element.
   * @throws UsageException.
   */
  private void checkIndexColumnQualifier(Node element) throws UsageException {
    List<Node> columnList = XMLUtil.getElements(element, "qualifiers/normal");
    List<String> definedQualifiers = new ArrayList<>(16);
    List<String> indexQualifiers = new ArrayList<>(16);

    for (Node colNode : columnList) {
      definedQualifiers.addAll(XMLUtil.getValues(colNode, "qualifier"));
    }

    List<Node> composites = XMLUtil.getElements(element, "qualifiers/composite");

    for (Node composite : composites) {
      definedQualifiers.add(XMLUtil.getSingleValue(composite, "qualifier"));
    }

    List<Node> indices = XMLUtil.getElements(element, "indices");
    // Only the first indices element is read; the check before this runs only for indexed imports,
    // and the schema check is expected to have ensured indices exists.
    List<Node> indexes = XMLUtil.getElements(indices.get(0), "index");

    for (Node index : indexes) {
      List<Node> indexColumns = XMLUtil.getElements(index, "index_column");
      for (Node ic : indexColumns) {
        indexQualifiers.addAll(XMLUtil.getValues(ic, "qualifier"));
      }
    }

    // Matching is by qualifier name alone, ignoring family. With defined [a, b] and index [a, c],
    // removeAll leaves [c], and [c] is what the message reports.
    if (!definedQualifiers.containsAll(indexQualifiers)) {
      indexQualifiers.removeAll(definedQualifiers);
      throw new UsageException("Error in the XML file. The index column qualifiers " + indexQualifiers
          + " are not defined as normal/composite qualifier in xml.");
    }
  }

  /**
   * @param element
   * @throws UsageException
   */
  private void checkIndexColumnType(Node element) throws UsageException {
    try {
      List<String> types = XMLUtil.getAttributes(element, "indices/index/index_column/qualifier", "type");
      for (String type : types) {
        String typeInLowerCase = type.toLowerCase(Locale.ENGLISH);
        // Normalizes the case to match the enum names, so "lONG" becomes "long" and then "Long".
        // An unknown name makes valueOf throw IllegalArgumentException.
        ProtoTypeEnum.ValueType.valueOf(typeInLowerCase.substring(0, 1).toUpperCase(Locale.ENGLISH) +
            typeInLowerCase.substring(1));
      }
    } catch (IllegalArgumentException e) {
      throw new UsageException("Data error in the XML file. Illegal index column qualifier type specified. "
          + "Supported are only: String, Int, Float, Long, Double, Short, Byte, Char.");
    }
  }

  /**
   * @param element
   * @param tableName
   * @param conf
   * @throws UsageException
   */
  private void checkIndexFamilies(Node element, String tableName, Configuration conf) throws UsageException {
    // Normal and composite qualifiers are collected here, as family:qualifier pairs. For example,
    // family f with qualifier q gives "f:q". Index columns must match a pair exactly.
    List<String> qualifiers = new ArrayList<>();
    // Unlike checkIndexColumnQualifier, pairs include the family, so an index column naming the
    // right qualifier under the wrong family is rejected here.
    List<Node> column = XMLUtil.getElements(element, "qualifiers/normal");

    for (Node colNode : column) {
      String family = ((Element) colNode).attribute("family").getValue();

      List<Node> normalNode = XMLUtil.getElements(colNode, "qualifier");
      for (Node columnInfo : normalNode) {
        String qualifierName = columnInfo.getStringValue();
        qualifiers.add(family + ':' + qualifierName);
      }
    }
    for (Node composite : XMLUtil.getElements(element, "qualifiers/composite")) {
      qualifiers.add(((Element) composite).attribute("family").getValue() + ':'
          + XMLUtil.getSingleValue(composite, "qualifier"));
    }

    List<Node> indices = XMLUtil.getElements(element, "indices");
    // As in checkIndexColumnQualifier, only the first indices element is scanned.
    List<Node> indexes = XMLUtil.getElements(indices.get(0), "index");

    for (Node index : indexes) {
      List<Node> indexColumns = XMLUtil.getElements(index, "index_column");
      for (Node ic : indexColumns) {
        String family = ((Element) ic).attribute("family").getValue();
        List<String> qualifierNames = XMLUtil.getValues(ic, "qualifier");

        for (String qualifierName : qualifierNames) {
          if (!qualifiers.contains(family + ':' + qualifierName)) {
            throw new UsageException("Table [" + tableName + "] doesn't have one of index qualifier ["
                + family + ':' + qualifierName + "] defined as normal or composite qualifier.");
          }
        }
      }
    }
  }

  /**
   * @param element
   * @param tableName
   * @param conf
   * @throws IOException
   * @throws UsageException
   */
  private void checkFamilies(Node element, String tableName, Configuration conf) throws IOException, UsageException {
    // Families from both qualifier kinds are merged; duplicates are harmless, because each one is
    // only looked up.
    List<String> familiesFromXml = XMLUtil.getAttributes(element,
        "/configuration/import/qualifiers/normal", "family");
    familiesFromXml.addAll(XMLUtil.getAttributes(element,
        "/configuration/import/qualifiers/composite", "family"));

    // A new HBase connection is opened and closed on every call; a missing table or an unreachable
    // cluster surfaces as IOException, which is logged and rethrown.
    try (Connection connection = ConnectionFactory.createConnection(conf);
         Table table = connection.getTable(TableName.valueOf(tableName))) {
      TableDescriptor descriptor = table.getDescriptor();
      Set<byte[]> families = descriptor.getColumnFamilyNames();

      for (String familyFromXml : familiesFromXml) {
        if (!families.contains(Bytes.toBytes(familyFromXml))) {
          throw new UsageException("Table [" + tableName + "] doesn't have family [" + familyFromXml + ']');
        }
      }

    } catch (IOException e) {
      LOG.error("Failed to read the families of table {}", ContentUtil.replaceBlank(tableName));
      throw e;
    }
  }

  /**
   * @param element
   * @throws UsageException
   */
  private void checkColumnNum(Node element, List<String> columnIndex) throws UsageException {
    try {
      // column_num is trimmed, but the index values below are not, so " 3" is not a number and
      // fails. With column_num 5, index 5 passes and index 6 throws.
      int columnsNum = Integer.valueOf(((Element) element).attribute("column_num").getValue().trim());
      for (String index : columnIndex) {
        if (Integer.valueOf(index) > columnsNum) {
          throw new UsageException("Data error in the XML file. "
              + "Colunm's index[index] is greater than columns'num[columnsNum].");
        }
      }
    } catch (NumberFormatException e) {
      throw new UsageException("Data error in the XML file. Colunm's index[index] must be number.");
    }
  }

  /**
   * @param element
   * @throws UsageException
   */
  private void checkType(Node element) throws UsageException {
    String failedType = null;
    try {
      List<String> types = XMLUtil.getAttributes(element, "columns/column", "type");

      for (String type : types) {
        // Recorded before each lookup so that the message names the type that failed. "string" is
        // upper-cased to "STRING" before matching the ProtoTypeEnum constants.
        failedType = type;
        ProtoTypeEnum.valueOf(type.toUpperCase(Locale.ENGLISH));
      }
    } catch (IllegalArgumentException e) {
      throw new UsageException("Data error in the XML file. Illegal type [" +
          failedType + "].");
    }
  }

  /**
   * @param element
   * @param rowkeyMap
   * @throws UsageException
   */
  private void checkRowkey(Node element, Map<String, String> rowkeyMap) throws UsageException {
    String rowkey = XMLUtil.getSingleValue(element, "rowkey");
    if (ContentUtil.isEmptyOrNullString(rowkey)) {
      throw new UsageException("No rowkey expression here.");
    }

    try {
      // Constructing the El object parses the expression; a syntax error surfaces as ElException.
      new El(rowkey);
    } catch (ElException e) {
      throw new UsageException("Illegal rowkey expression.", e);
    }

    List<String> columns = XMLUtil.getValues(element, "columns/column");
    List<String> types = XMLUtil.getAttributes(element, "columns/column", "type");
    List<String> indexs = XMLUtil.getAttributes(element, "columns/column", "index");
    AssembleHandler handler = new AssembleHandler();
    // The rowkey is rewritten from the expression and the column names, types and indexes, so two
    // expressions that resolve to the same columns compare equal as keys.
    String rowkeyTran = handler.assemble(rowkey, columns, types, indexs);

    String columnNum = ((Element) element).attribute("column_num").getValue().trim();

    // The map keeps the column_num of the first import that used a rowkey.
    if (!rowkeyMap.containsKey(rowkeyTran)) {
      rowkeyMap.put(rowkeyTran, columnNum);
    } else {
      // The same rowkey is allowed only with a different column_num. With column_num 3 and 4 the
      // method returns quietly; with 3 and 3 it throws.
      if (!ContentUtil.isEqual(rowkeyMap.get(rowkeyTran), columnNum)) {
        return;
      }
      throw new UsageException("Can't defined exactly the same rowkey.");
    }
  }

  /**
   * @param element
   * @param path
   * @param attr
   * @return
   * @throws UsageException
   */
  private List<String> checkAndGetAttributes(Node element, String path, String attr) throws UsageException {
    List<String> attrs = XMLUtil.getAttributes(element, path, attr);
    // An empty or null list is returned unchanged, so absent attributes are not an error here.
    if (!ContentUtil.isNullList(attrs) && XMLUtil.isRepeated(attrs)) {
      throw new UsageException("Data error in the XML file. Duplicated " + attr);
    }

    return attrs;
  }

  /**
   * @param element
   * @param path
   * @return
   * @throws UsageException
   */
  private List<String> checkAndGetValues(Node element, String path) throws UsageException {
    List<String> values = XMLUtil.getValues(element, path);
    // Unlike checkAndGetAttributes, no null check guards this list before the repeat test.
    if (XMLUtil.isRepeated(values)) {
      throw new UsageException("Data error in the XML file. Duplicated " + path);
    }

    return values;
  }

  // check family in normal
  /**
   * @param element
   * @param columnName
   * @throws UsageException
   */
  private void checkNormal(Node element, List<String> columnName) throws UsageException {
    List<Node> columnList = XMLUtil.getElements(element, "qualifiers/normal");
    String family = null;
    for (Node colNode : columnList) {
      family = ((Element) colNode).attribute("family").getValue();
      // Only a blank family name is rejected here; whether the family exists in the table is
      // checked in checkFamilies.
      if (ContentUtil.isEqual("", family.trim())) {
        throw new UsageException("Data error in the XML file. Illegal family[family].");
      }

      List<String> qualifiers = XMLUtil.getValues(colNode, "qualifier");
      // Duplicate qualifier names are checked only within one normal section.
      if (XMLUtil.isRepeated(qualifiers)) {
        throw new UsageException("Data error in the XML file. Duplicated qualifiers.");
      }

      // A qualifier's column attribute must name a column by its text value, not by its index.
      List<String> columns = XMLUtil.getAttributes(colNode, "qualifier", "column");
      for (String column : columns) {
        if (!columnName.contains(column)) {
          throw new UsageException("Data error in the XML file. Nonexistent column : " + column);
        }
      }
    }
  }

  // check class in composite
  /**
   * @param element
   * @param columnName
   * @throws UsageException
   */
  private void checkComposite(Node element, List<String> columnName) throws UsageException {
    List<Node> composites = XMLUtil.getElements(element, "qualifiers/composite");
    for (Node composite : composites) {
      String family = ((Element) composite).attribute("family").getValue();

      // The class is read from the first qualifier element only.
      Node qualifierNode = XMLUtil.getElements(composite, "qualifier").get(0);
      String className = ((Element) qualifierNode).attribute("class").getValue();
      if (!ContentUtil.isValidJavaClassName(className)) {
        throw new UsageException("Data error in the XML file. Wrong class name format.");
      }

      String qualifier = XMLUtil.getSingleValue(composite, "qualifier");
      if (ContentUtil.isEmptyOrNullString(qualifier)) {
        throw new UsageException("Data error in the XML file. Illegal qualifier in composite.");
      }

      // The columns inside a composite must be unique and must each name an existing import
      // column.
      List<String> compositeColumns = checkAndGetValues(composite, "columns/column");
      for (String column : compositeColumns) {
        if (!columnName.contains(column)) {
          throw new UsageException("Data error in the XML file. Nonexistent column.");
        }
      }

      // Checking duplicated qualifier in composite and normal
      checkCompositeByNormal(element, composite, family);

      // Checking duplicated qualifier in composite and composite
      checkCompositeByComposite(element, composite, family, className);
    }
  }

  /**
   * @param element
   * @param composite
   * @param family
   * @throws UsageException
   */
  private void checkCompositeByNormal(Node element, Node composite,
      String family) throws UsageException {
    List<Node> qualByFamily = XMLUtil.getElements(element,
        "qualifiers/normal", "family", family);
    // Only the first normal section with this family is compared, which suffices because
    // checkXMLData rejects repeated families.
    if (null != qualByFamily && !qualByFamily.isEmpty()) {
      String compositeQual = XMLUtil.getSingleValue(composite, "qualifier");

      List<String> quals = XMLUtil.getValues(qualByFamily.get(0), "qualifier");
      for (String qual : quals) {
        if (ContentUtil.isEqual(compositeQual, qual)) {
          throw new UsageException("Data error in the XML file. Duplicated qualifiers.");
        }
      }
    }
  }

  /**
   * @param element
   * @param composite
   * @param family
   * @param clazz
   * @throws UsageException
   */
  private void checkCompositeByComposite(Node element, Node composite,
      String family, String clazz) throws UsageException {
    List<Node> cqualByFamily = XMLUtil.getElements(element,
        "qualifiers/composite", "family", family);
    // Runs only when the family has two or more composites; a lone composite cannot clash.
    if (null != cqualByFamily && 1 < cqualByFamily.size()) {
      String compositeQual = XMLUtil.getSingleValue(composite, "qualifier");

      for (Node node : cqualByFamily) {
        Node qualifierNode = XMLUtil.getElements(node, "qualifier").get(0);
        String className = ((Element) qualifierNode).attribute("class").getValue();

        // Any composite with the same class name, the current one included, is skipped, so only
        // composites of a different class are compared by qualifier.
        if (ContentUtil.isEqual(className, clazz)) {
          continue;
        }

        String qual = XMLUtil.getSingleValue(node, "qualifier");
        if (ContentUtil.isEqual(compositeQual, qual)) {
          throw new UsageException("Data error in the XML file. Duplicated qualifiers.");
        }
      }
    }
  }
}

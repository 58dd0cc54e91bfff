package com.huawei.hadoop.hbase.tools.bulkload;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.SchemaFactory;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XPath look-ups and checks on the XML mapping of an import.
 */
public final class XMLUtil {
    private XMLUtil() {
    }

    /**
     * Checks that the path selects at least one node and that each selected element carries the
     * given attributes, with the given values where values is not null.
     *
     * @return the tag that fails, or null when all is well.
     */
    public static String checkPath(Node node, String path, String[] attrs, String[] values) {
        List<Node> nodes = node.selectNodes(path);
        String tag = path.substring(path.lastIndexOf('/') + 1);
        if (nodes.isEmpty()) {
            return tag;
        }
        for (Node selected : nodes) {
            for (int i = 0; attrs != null && i < attrs.length; i++) {
                String value = ((Element) selected).attributeValue(attrs[i]);
                if (value == null || (values != null && !values[i].equals(value))) {
                    return tag + '[' + attrs[i] + ']';
                }
            }
        }
        return null;
    }

    /**
     * Validates the document against the XSD file.
     *
     * @return the numbers of the lines that break it, comma-separated, or null when none does.
     */
    public static String checkXMLByXSD(Document document, String xsdPath)
            throws ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(new java.io.File(xsdPath)));
        TreeSet<Integer> lines = new TreeSet<>();
        DefaultHandler handler = new DefaultHandler() {
            @Override
            public void error(SAXParseException e) {
                lines.add(e.getLineNumber());
            }

            @Override
            public void fatalError(SAXParseException e) {
                lines.add(e.getLineNumber());
            }
        };
        try {
            factory.newSAXParser().parse(new InputSource(new StringReader(document.asXML())), handler);
        } catch (SAXParseException e) {
            lines.add(e.getLineNumber());
        } catch (IOException e) {
            throw new SAXException(e);
        }
        if (lines.isEmpty()) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (Integer line : lines) {
            builder.append(builder.length() == 0 ? "" : ",").append(line);
        }
        return builder.toString();
    }

    public static List<Node> getElements(Node node, String path) {
        return node.selectNodes(path);
    }

    /**
     * @return the elements on the path whose attribute has the given value.
     */
    public static List<Node> getElements(Node node, String path, String attr, String value) {
        List<Node> result = new ArrayList<>();
        for (Node selected : node.selectNodes(path)) {
            if (value != null && value.equals(((Element) selected).attributeValue(attr))) {
                result.add(selected);
            }
        }
        return result;
    }

    /**
     * @return the trimmed text of each node on the path, in document order.
     */
    public static List<String> getValues(Node node, String path) {
        List<String> values = new ArrayList<>();
        for (Node selected : node.selectNodes(path)) {
            values.add(selected.getStringValue().trim());
        }
        return values;
    }

    /**
     * @return the trimmed text of the first node on the path, or null when there is none.
     */
    public static String getSingleValue(Node node, String path) {
        Node selected = node.selectSingleNode(path);
        return selected == null ? null : selected.getStringValue().trim();
    }

    /**
     * @return the attribute of each element on the path that has it, in document order; the
     *         optional type of an index qualifier may be missing.
     */
    public static List<String> getAttributes(Node node, String path, String attr) {
        List<String> values = new ArrayList<>();
        for (Node selected : node.selectNodes(path)) {
            String value = ((Element) selected).attributeValue(attr);
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }

    public static boolean isRepeated(List<String> values) {
        return new HashSet<>(values).size() != values.size();
    }
}

/*
 * Generates a protobuf message and a Java encoder class for each composite of an XML mapping,
 * compiles the encoders with the running JVM's compiler and packs everything into one jar.
 * createProto selects the composite nodes and derives each class's package and simple name. It
 * looks up each column's type on the enclosing import element and writes the .proto and .java text
 * side by side under src. It then compiles all sources at once into classes and builds the jar
 * from both trees, leaving the Java sources out. cleanJarDir deletes a run directory under the
 * base path read at construction.
 */
package com.huawei.hadoop.hbase.tools.common.protobuf;

import com.huawei.hadoop.hbase.tools.bulkload.CompositeHandlerInterface;
import com.huawei.hadoop.hbase.tools.bulkload.ProtoTypeEnum;
import com.huawei.hadoop.hbase.tools.bulkload.XMLUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes the classes that build the cell values of the composite columns of an XML mapping. For
 * each composite it writes a .proto message whose fields are the composite's columns in order,
 * typed through ProtoTypeEnum, and the class named by the composite's class attribute, which
 * encodes the composite's values as that message in protobuf wire format. Both are packed into
 * the jar hbase.composite.jar.name (default proto4composite.jar) under hbase.composite.jar.path,
 * which the import ships with its job.
 */
public class ProtoHandler {
    private static final Logger LOG = LoggerFactory.getLogger(ProtoHandler.class);

    /**
     * Default base directory /tmp/<user name>/hbase/proto4composite, built with the platform
     * separator and used when hbase.composite.jar.path is unset.
     */
    public final static String PROTOBASE = File.separator + "tmp" + File.separator + System.getProperty("user.name")
            + File.separator + "hbase" + File.separator + "proto4composite";

    final static String JAR_PATH_KEY = "hbase.composite.jar.path";
    final static String JAR_NAME_KEY = "hbase.composite.jar.name";
    final static String DEFAULT_JAR_NAME = "proto4composite.jar";

    private final Configuration conf;
    /**
     * Base for cleanJarDir, fixed at construction; createProto reads the path key from conf again
     * on each call.
     */
    private final String baseDir;

    /**
     * @param conf the import's configuration; hbase.composite.jar.path, read now, is the base
     *             under which each run gets its own directory
     */
    public ProtoHandler(Configuration conf) {
        this.conf = conf;
        this.baseDir = conf.get(JAR_PATH_KEY, PROTOBASE);
    }

    /**
     * Generates, compiles and packs the classes of the document's composites into the jar.
     *
     * @return whether the document has composites and the jar was made
     */
    public boolean createProto(Document document) throws IOException {
        // Only composites under /configuration/import/qualifiers are found; when there are none,
        // no files are written and no jar is made.
        List<Node> composites = document.selectNodes("/configuration/import/qualifiers/composite");
        if (composites.isEmpty()) {
            return false;
        }
        File dir = new File(conf.get(JAR_PATH_KEY, PROTOBASE));
        // src holds the generated .proto and .java files and classes holds the compiler output;
        // both sit in the same directory as the jar.
        File sourceDir = new File(dir, "src");
        File classDir = new File(dir, "classes");
        // Insertion-ordered, so the log lists classes in document order; it also records which
        // class names were already generated.
        Set<String> classNames = new LinkedHashSet<>();
        List<File> sources = new ArrayList<>();
        for (Node composite : composites) {
            // The class comes from the first qualifier child. A composite whose class was already
            // seen is skipped, so the first composite with that class decides the message fields.
            String className = ((Element) XMLUtil.getElements(composite, "qualifier").get(0)).attributeValue("class");
            if (!classNames.add(className)) {
                continue;
            }
            // With no dot, dot is -1, so the package is empty and the simple name is the whole
            // class name; gen.NameAge gives package gen and simple name NameAge.
            int dot = className.lastIndexOf('.');
            String packageName = dot < 0 ? "" : className.substring(0, dot);
            String simpleName = className.substring(dot + 1);
            File packageDir = new File(sourceDir, packageName.replace('.', File.separatorChar));
            // forceMkdir also creates dir and src, and the jar written below needs dir to exist as
            // its parent.
            FileUtils.forceMkdir(packageDir);
            List<String> columns = XMLUtil.getValues(composite, "columns/column");
            List<ProtoTypeEnum> types = columnTypes(composite, columns);
            write(new File(packageDir, simpleName + ".proto"), protoText(packageName, simpleName, columns, types));
            File source = new File(packageDir, simpleName + ".java");
            write(source, javaText(packageName, simpleName, types));
            sources.add(source);
        }
        // All sources compile in a single javac run, after every file has been written.
        compile(sources, classDir);
        File jar = new File(dir, conf.get(JAR_NAME_KEY, DEFAULT_JAR_NAME));
        // Classes go in first, then the .proto files from src; addToJar drops the .java sources,
        // so gen.NameAge yields gen/NameAge.class and gen/NameAge.proto.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()))) {
            addToJar(out, classDir, classDir);
            addToJar(out, sourceDir, sourceDir);
        }
        LOG.info("Created {} for the composite classes {}.", jar, classNames);
        return true;
    }

    /**
     * The composite's columns are declared under columns/column of its import element.
     */
    private static List<ProtoTypeEnum> columnTypes(Node composite, List<String> columns) {
        // The composite's parent is qualifiers and its grandparent is the import element, whose
        // columns list gives every column's name and type.
        Node importNode = composite.getParent().getParent();
        List<String> allColumn = XMLUtil.getValues(importNode, "columns/column");
        List<String> allType = XMLUtil.getAttributes(importNode, "columns/column", "type");
        List<ProtoTypeEnum> types = new ArrayList<>(columns.size());
        // Types are upper-cased in the English locale before valueOf, so int and INT map to the
        // same constant. An unknown type makes valueOf throw IllegalArgumentException, and a
        // column missing from the import's list makes get(-1) throw IndexOutOfBoundsException.
        for (String column : columns) {
            types.add(ProtoTypeEnum.valueOf(allType.get(allColumn.indexOf(column)).toUpperCase(Locale.ENGLISH)));
        }
        return types;
    }

    private static String protoText(String packageName, String simpleName, List<String> columns,
                                    List<ProtoTypeEnum> types) {
        StringBuilder proto = new StringBuilder("syntax = \"proto2\";\n");
        if (!packageName.isEmpty()) {
            proto.append("package ").append(packageName).append(";\n");
        }
        proto.append("\nmessage ").append(simpleName).append(" {\n");
        // Field numbers follow column order starting at 1; the test's NameAge composite yields
        // optional string name = 1 and optional int32 age = 2.
        for (int i = 0; i < columns.size(); i++) {
            proto.append("    optional ").append(types.get(i).getProtoType()).append(' ').append(columns.get(i))
                    .append(" = ").append(i + 1).append(";\n");
        }
        return proto.append("}\n").toString();
    }

    private static String javaText(String packageName, String simpleName, List<ProtoTypeEnum> types) {
        StringBuilder java = new StringBuilder();
        if (!packageName.isEmpty()) {
            java.append("package ").append(packageName).append(";\n\n");
        }
        // Every type is written fully qualified, so the generated source needs no imports. TYPES
        // lists the column types in message field order, and handle passes it along with the
        // values to encodeMessage.
        java.append("/** Encodes a composite as the message ").append(simpleName).append(" of ")
                .append(simpleName).append(".proto. */\n")
                .append("public class ").append(simpleName).append(" implements ")
                .append(CompositeHandlerInterface.class.getName()).append(" {\n")
                .append("    private static final ").append(ProtoTypeEnum.class.getName()).append("[] TYPES = {");
        for (int i = 0; i < types.size(); i++) {
            java.append(i == 0 ? "" : ", ").append(ProtoTypeEnum.class.getName()).append('.').append(types.get(i).name());
        }
        return java.append("};\n\n")
                .append("    @Override\n")
                .append("    public byte[] handle(String[] values) {\n")
                .append("        return ").append(ProtoTypeEnum.class.getName()).append(".encodeMessage(TYPES, values);\n")
                .append("    }\n}\n").toString();
    }

    private static void write(File file, String text) throws IOException {
        // Creates the file or overwrites an existing one, encoded as UTF-8.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void compile(Collection<File> sources, File classDir) throws IOException {
        // getSystemJavaCompiler returns null on a runtime that has no javac.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            throw new IOException("No Java compiler here: the composite classes need a JDK.");
        }
        FileUtils.forceMkdir(classDir);
        // The current JVM's class path is passed so the generated classes can resolve
        // CompositeHandlerInterface and ProtoTypeEnum.
        List<String> args = new ArrayList<>(Arrays.asList("-d", classDir.getPath(),
                "-classpath", System.getProperty("java.class.path")));
        for (File source : sources) {
            args.add(source.getPath());
        }
        // Null streams make javac use System.in, System.out and System.err; any non-zero exit code
        // counts as a failed compile.
        if (compiler.run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IOException("Failed to compile the composite classes " + sources);
        }
    }

    private static void addToJar(JarOutputStream out, File root, File file) throws IOException {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                addToJar(out, root, child);
            }
        } else if (!file.getName().endsWith(".java")) {
            // Entry names are relative to the tree root, with backslashes turned into '/' as jar
            // entry names require; directories get no entries of their own.
            out.putNextEntry(new JarEntry(root.toPath().relativize(file.toPath()).toString().replace('\\', '/')));
            Files.copy(file.toPath(), out);
            out.closeEntry();
        }
    }

    /**
     * Removes the directory of the run started at runTime, jar included.
     */
    public void cleanJarDir(long runTime) throws IOException {
        File dir = new File(baseDir, String.valueOf(runTime));
        // deleteDirectory returns without error when the directory does not exist.
        FileUtils.deleteDirectory(dir);
        LOG.info("Removed {}.", dir);
    }
}

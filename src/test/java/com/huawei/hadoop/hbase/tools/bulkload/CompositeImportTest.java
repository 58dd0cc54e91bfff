/*
 * Runs ImportData end to end on a mapping extended with two composite columns and checks the
 * loaded cells. One test decodes the protobuf bytes written by the generated classes and inspects
 * the jar ProtoHandler makes. Another checks the encoding of negative and floating values
 * directly. A third swaps in user-compiled classes for composite values and row keys, and a fourth
 * checks that a malformed class name and a non-jar path are refused. decode reads messages back
 * into a flat list of field numbers and values.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.hadoop.hbase.tools.common.protobuf.ProtoHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.util.Bytes;
import org.dom4j.io.SAXReader;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompositeImportTest {
    /**
     * Replaces the closing qualifiers tag of ImportDataTest.MAPPING. Composite na holds name and
     * age with the class given as %s; composite is holds id and score with gen.IdScore; both are
     * in family f.
     */
    private static final String COMPOSITES = "      <composite family=\"f\">\n"
            + "        <qualifier class=\"%s\">na</qualifier>\n"
            + "        <columns><column>name</column><column>age</column></columns>\n"
            + "      </composite>\n"
            + "      <composite family=\"f\">\n"
            + "        <qualifier class=\"gen.IdScore\">is</qualifier>\n"
            + "        <columns><column>id</column><column>score</column></columns>\n"
            + "      </composite>\n"
            + "    </qualifiers>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void freshJvmState() {
        // setProto is static, so whatever it sets would otherwise carry over from an earlier test
        // in the same JVM.
        ImportData.setProto(false);
    }

    private static String mapping(String compositeClass) {
        return ImportDataTest.MAPPING.replace("    </qualifiers>", String.format(COMPOSITES, compositeClass));
    }

    /**
     * Options come first, then the mapping path, table and input directory, so args[length - 3] is
     * always the mapping file that tests rewrite to change the mapping.
     */
    private String[] args(String table, String... options) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(options));
        args.add("-Dimport.separator=,");
        args.add("-D" + ImportData.HFILE_OUTPUT_CONF_KEY + "=" + new File(tmp.getRoot(), "out"));
        args.add(LocalHBase.write(new File(tmp.getRoot(), "map.xml"), mapping("gen.NameAge")).getPath());
        args.add(table);
        // The single input line gives id 1, name alice, age 30 and score 1.5; its parent directory
        // is passed as the input.
        args.add(LocalHBase.write(new File(tmp.getRoot(), "in/a.txt"), "1,alice,30,1.5\n").getParent());
        return args.toArray(new String[0]);
    }

    /**
     * Reads a protobuf message: varints as Long, fixed64 as Double, fixed32 as Float and
     * length-delimited fields as UTF-8 text, each after its field number.
     */
    private static List<Object> decode(byte[] message) {
        List<Object> fields = new ArrayList<>();
        // A one-element array lets varint advance the shared read position.
        int[] pos = {0};
        while (pos[0] < message.length) {
            long tag = varint(message, pos);
            // A tag is the field number shifted left by 3, plus the wire type in the low 3 bits;
            // 0x15 is field 2 with wire type 5.
            fields.add((int) (tag >>> 3));
            int wireType = (int) (tag & 7);
            if (wireType == 0) {
                fields.add(varint(message, pos));
            } else if (wireType == 1) {
                // Bytes.toLong reads big-endian while fixed64 is little-endian, hence
                // reverseBytes.
                fields.add(Double.longBitsToDouble(Long.reverseBytes(Bytes.toLong(message, pos[0]))));
                pos[0] += 8;
            } else if (wireType == 5) {
                fields.add(Float.intBitsToFloat(Integer.reverseBytes(Bytes.toInt(message, pos[0]))));
                pos[0] += 4;
            } else {
                // Any other wire type is read as a varint length followed by that many bytes of
                // UTF-8 text.
                int length = (int) varint(message, pos);
                fields.add(new String(message, pos[0], length, StandardCharsets.UTF_8));
                pos[0] += length;
            }
        }
        return fields;
    }

    private static long varint(byte[] bytes, int[] pos) {
        long value = 0;
        // Groups of 7 bits arrive lowest first, and a byte with the high bit clear (signed value
        // >= 0) ends the number. Ten bytes fill all 64 bits, so -2 written as a sign-extended
        // varint decodes back to -2L.
        for (int shift = 0; ; shift += 7) {
            byte b = bytes[pos[0]++];
            value |= (long) (b & 0x7F) << shift;
            if (b >= 0) {
                return value;
            }
        }
    }

    @Test
    public void storesCompositesAsTheGeneratedProtoMessages() throws Exception {
        LocalHBase.createTable("composite", "f");
        File protoBase = tmp.newFolder("proto");
        LocalHBase.Run run = LocalHBase.run(new ImportData(), args("composite", "-Dhbase.composite.jar.path=" + protoBase));
        assertEquals(run.err, 0, run.code);
        // The run leaves nothing under its jar path, so whatever it generated there is gone
        // afterwards.
        assertEquals(0, protoBase.list().length);
        LocalHBase.bulkLoad(new File(tmp.getRoot(), "out").getPath(), "composite");

        Map<String, byte[]> cells = LocalHBase.scan("composite");
        // Scan keys read row/family:qualifier. Row alice_1 comes from the rowkey name + '_' + id,
        // and each cell decodes into field number and value pairs.
        assertEquals(Arrays.asList(1, "alice", 2, 30L), decode(cells.get("alice_1/f:na")));
        assertEquals(Arrays.asList(1, 1L, 2, 1.5d), decode(cells.get("alice_1/f:is")));

        // the jar of a run holds the messages those cells follow
        Configuration conf = new Configuration(false);
        // A fresh, empty Configuration pins the jar under tmp/jar with the default jar name.
        conf.set("hbase.composite.jar.path", tmp.newFolder("jar").getPath());
        assertTrue(new ProtoHandler(conf).createProto(new SAXReader().read(new File(tmp.getRoot(), "map.xml"))));
        try (JarFile jar = new JarFile(new File(tmp.getRoot(), "jar/proto4composite.jar"))) {
            assertEquals("syntax = \"proto2\";\npackage gen;\n\nmessage NameAge {\n"
                    + "    optional string name = 1;\n    optional int32 age = 2;\n}\n",
                    new String(jar.getInputStream(jar.getEntry("gen/NameAge.proto")).readAllBytes(), "UTF-8"));
            assertTrue(jar.getEntry("gen/IdScore.class") != null);
        }
    }

    @Test
    public void encodesNegativeAndFloatingFieldsAsProtobufDoes() {
        byte[] message = ProtoTypeEnum.encodeMessage(new ProtoTypeEnum[]{ProtoTypeEnum.SHORT, ProtoTypeEnum.FLOAT,
                ProtoTypeEnum.CHAR}, new String[]{"-2", "0.5", "z"});
        // Field 1 takes a 1-byte tag plus -2 as a 10-byte varint, so field 2's fixed32 tag 0x15
        // sits at index 11.
        assertEquals(1 + 10, Bytes.indexOf(message, (byte) 0x15));
        assertEquals(Arrays.asList(1, -2L, 2, 0.5f, 3, "z"), decode(message));
    }

    private String jar(String className, String body) throws Exception {
        // Writes a handler class in package user whose handle body is the given code, with
        // parameter v. It compiles the class against the test class path, jars only the .class
        // file and returns the jar path.
        File src = LocalHBase.write(new File(tmp.getRoot(), "src/user/" + className + ".java"),
                "package user;\npublic class " + className + " implements " + CompositeHandlerInterface.class.getName()
                        + " {\n public byte[] handle(String[] v) {\n" + body + "\n }\n}\n");
        File classes = new File(tmp.getRoot(), "classes-" + className);
        classes.mkdirs();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
                "-cp", System.getProperty("java.class.path"), src.getPath()));
        File jar = new File(tmp.getRoot(), className + ".jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("user/" + className + ".class"));
            out.write(Files.readAllBytes(new File(classes, "user/" + className + ".class").toPath()));
        }
        return jar.getPath();
    }

    @Test
    public void buildsValuesAndRowKeysWithUserClasses() throws Exception {
        LocalHBase.createTable("composite_user", "f");
        String compositeJar = jar("Joined", "return String.join(\"+\", v).getBytes();");
        String rowkeyJar = jar("Key", "return (\"k-\" + v[1]).getBytes();");
        String[] args = args("composite_user", "-Dimport.composite.column.jar=" + compositeJar,
                "-Dimport.composite.column.class=user.Joined", "-Dimport.rowkey.jar=" + rowkeyJar,
                "-Dimport.rowkey.class=user.Key");
        // Removes the rowkey element so that row keys come from user.Key.
        LocalHBase.write(new File(args[args.length - 3]), mapping("gen.NameAge").replaceAll("<rowkey>.*</rowkey>", ""));
        LocalHBase.Run run = LocalHBase.run(new ImportData(), args);
        assertEquals(run.err, 0, run.code);
        LocalHBase.bulkLoad(new File(tmp.getRoot(), "out").getPath(), "composite_user");

        Map<String, byte[]> cells = LocalHBase.scan("composite_user");
        // k-alice shows that user.Key received name at index 1; the composite values are the
        // composite's columns joined with +.
        assertArrayEquals(Bytes.toBytes("alice+30"), cells.get("k-alice/f:na"));
        assertArrayEquals(Bytes.toBytes("1+1.5"), cells.get("k-alice/f:is"));
    }

    @Test
    public void refusesAMalformedClassNameAndAJarPathThatIsNoJar() throws Exception {
        LocalHBase.createTable("composite_bad", "f");
        String[] args = args("composite_bad");
        // 1bad starts with a digit, so it cannot be a package name segment.
        LocalHBase.write(new File(args[args.length - 3]), mapping("1bad.Name"));
        LocalHBase.Run run = LocalHBase.run(new ImportData(), args);
        assertEquals(-1, run.code);
        assertTrue(run.err, run.err.contains("ERROR: Data error in the XML file. Wrong class name format."));

        // A path not ending in .jar is refused with the same -1 exit code.
        run = LocalHBase.run(new ImportData(), args("composite_bad", "-Dimport.composite.column.jar=/tmp/handler.zip",
                "-Dimport.composite.column.class=user.Joined"));
        assertEquals(-1, run.code);
        assertTrue(run.err, run.err.contains("ERROR: User defined /tmp/handler.zip is not jar file."));
    }
}

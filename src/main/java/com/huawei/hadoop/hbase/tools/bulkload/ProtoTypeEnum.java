package com.huawei.hadoop.hbase.tools.bulkload;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The column types of an XML mapping with the protobuf field type that stands for each in the
 * messages generated for composite columns, and the wire format of a field of that type.
 */
public enum ProtoTypeEnum {
    STRING("string"),
    INT("int32"),
    LONG("int64"),
    SHORT("int32"),
    BYTE("int32"),
    FLOAT("float"),
    DOUBLE("double"),
    CHAR("string");

    private static final int WIRE_VARINT = 0;
    private static final int WIRE_FIXED64 = 1;
    private static final int WIRE_LENGTH_DELIMITED = 2;
    private static final int WIRE_FIXED32 = 5;

    /**
     * The type names of index columns, written with a capital first letter.
     */
    public enum ValueType {
        String, Int, Float, Long, Double, Short, Byte, Char
    }

    private final String protoType;

    ProtoTypeEnum(String protoType) {
        this.protoType = protoType;
    }

    /**
     * @return the field type in a .proto file, e.g. "int32".
     */
    public String getProtoType() {
        return protoType;
    }

    /**
     * Encodes the values as one protobuf message whose field n + 1 is value n in type n.
     *
     * @throws IllegalArgumentException when a value is not of its type
     */
    public static byte[] encodeMessage(ProtoTypeEnum[] types, String[] values) {
        if (types.length != values.length) {
            throw new IllegalArgumentException("Expected " + types.length + " values, got " + values.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < types.length; i++) {
            types[i].writeField(out, i + 1, values[i]);
        }
        return out.toByteArray();
    }

    private void writeField(ByteArrayOutputStream out, int fieldNumber, String value) {
        Object parsed = ColumnTypeEnum.valueOf(name()).parse(value);
        if (parsed instanceof Float) {
            writeVarint(out, fieldNumber << 3 | WIRE_FIXED32);
            writeLittleEndian(out, Float.floatToIntBits((Float) parsed), Integer.BYTES);
        } else if (parsed instanceof Double) {
            writeVarint(out, fieldNumber << 3 | WIRE_FIXED64);
            writeLittleEndian(out, Double.doubleToLongBits((Double) parsed), Long.BYTES);
        } else if (parsed instanceof Number) {
            // int32 values are sign-extended to 64 bits, as protobuf does
            writeVarint(out, fieldNumber << 3 | WIRE_VARINT);
            writeVarint(out, ((Number) parsed).longValue());
        } else {
            byte[] bytes = String.valueOf(parsed).getBytes(StandardCharsets.UTF_8);
            writeVarint(out, fieldNumber << 3 | WIRE_LENGTH_DELIMITED);
            writeVarint(out, bytes.length);
            out.write(bytes, 0, bytes.length);
        }
    }

    private static void writeVarint(ByteArrayOutputStream out, long value) {
        long rest = value;
        while ((rest & ~0x7FL) != 0) {
            out.write((int) ((rest & 0x7F) | 0x80));
            rest >>>= 7;
        }
        out.write((int) rest);
    }

    private static void writeLittleEndian(ByteArrayOutputStream out, long value, int size) {
        for (int i = 0; i < size; i++) {
            out.write((int) (value >>> (8 * i)) & 0xFF);
        }
    }
}

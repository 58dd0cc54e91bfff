package com.huawei.hadoop.hbase.tools.bulkload;

import java.util.function.Function;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * The column types of an XML mapping, named in any case by the type attribute of a column. Each
 * parses a field of a line into its Java value and gives that value's binary form for a cell.
 */
public enum ColumnTypeEnum {
    STRING(field -> field),
    INT(Integer::valueOf),
    LONG(Long::valueOf),
    SHORT(Short::valueOf),
    BYTE(Byte::valueOf),
    FLOAT(Float::valueOf),
    DOUBLE(Double::valueOf),
    CHAR(ColumnTypeEnum::toChar);

    private final Function<String, Object> parser;

    ColumnTypeEnum(Function<String, Object> parser) {
        this.parser = parser;
    }

    /**
     * @return the field's value in this type
     * @throws IllegalArgumentException when the field is not of this type
     */
    public Object parse(String field) {
        return parser.apply(field);
    }

    private static Object toChar(String field) {
        if (field.length() != 1) {
            throw new IllegalArgumentException("Not a single character: " + field);
        }
        return field.charAt(0);
    }

    /**
     * @return Bytes.toBytes of a value that parse returned; a byte as itself, a string or a
     *         character as UTF-8
     */
    public static byte[] toBytes(Object value) {
        if (value instanceof Integer) {
            return Bytes.toBytes((Integer) value);
        } else if (value instanceof Long) {
            return Bytes.toBytes((Long) value);
        } else if (value instanceof Short) {
            return Bytes.toBytes((Short) value);
        } else if (value instanceof Byte) {
            return new byte[]{(Byte) value};
        } else if (value instanceof Float) {
            return Bytes.toBytes((Float) value);
        } else if (value instanceof Double) {
            return Bytes.toBytes((Double) value);
        }
        return Bytes.toBytes(String.valueOf(value));
    }
}

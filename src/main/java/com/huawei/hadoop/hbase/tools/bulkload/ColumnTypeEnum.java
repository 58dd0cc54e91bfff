package com.huawei.hadoop.hbase.tools.bulkload;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * The column types of an XML mapping, named in any case by the type attribute of a column. Each
 * parses a field of a line into its Java value and gives that value's binary form for a cell.
 */
public enum ColumnTypeEnum {
    STRING {
        @Override
        public Object parse(String field) {
            return field;
        }
    },
    INT {
        @Override
        public Object parse(String field) {
            return Integer.valueOf(field);
        }
    },
    LONG {
        @Override
        public Object parse(String field) {
            return Long.valueOf(field);
        }
    },
    SHORT {
        @Override
        public Object parse(String field) {
            return Short.valueOf(field);
        }
    },
    BYTE {
        @Override
        public Object parse(String field) {
            return Byte.valueOf(field);
        }
    },
    FLOAT {
        @Override
        public Object parse(String field) {
            return Float.valueOf(field);
        }
    },
    DOUBLE {
        @Override
        public Object parse(String field) {
            return Double.valueOf(field);
        }
    },
    CHAR {
        @Override
        public Object parse(String field) {
            if (field.length() != 1) {
                throw new IllegalArgumentException("Not a single character: " + field);
            }
            return field.charAt(0);
        }
    };

    /**
     * @return the field's value in this type
     * @throws IllegalArgumentException when the field is not of this type
     */
    public abstract Object parse(String field);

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

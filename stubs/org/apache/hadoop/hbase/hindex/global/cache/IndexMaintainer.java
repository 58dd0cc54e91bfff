/*
 * Stand-in for the global index extension of the HBase distribution that this tool was written
 * for, which no registry serves: the verify cell of index rows and the
 * bytes of index values in index row keys.
 */
package org.apache.hadoop.hbase.hindex.global.cache;

import org.apache.hadoop.hbase.hindex.global.common.ValueType;
import org.apache.hadoop.hbase.util.Bytes;

public final class IndexMaintainer {
    /**
     * The family of the verify cell, which every index table has.
     */
    public static final byte[] EMPTY_COLUMN_BYTES = Bytes.toBytes("_0");
    /**
     * The qualifier of the verify cell.
     */
    public static final byte[] EMPTY_COLUMN_VALUE_BYTES = Bytes.toBytes("_0");

    private IndexMaintainer() {
    }

    /**
     * @param value the Bytes.toBytes form of a value of the type
     * @return bytes that sort as the values of the type do: the sign bit of integers flipped, all
     *         bits of negative floating-point numbers and the sign bit of the others flipped;
     *         strings, and values whose length does not fit the type, as they are
     */
    public static byte[] changeValueAccToDataType(byte[] value, ValueType type) {
        int size;
        switch (type) {
            case INTEGER:
            case FLOAT:
                size = Integer.BYTES;
                break;
            case LONG:
            case DOUBLE:
                size = Long.BYTES;
                break;
            case SHORT:
                size = Short.BYTES;
                break;
            case BYTE:
                size = Byte.BYTES;
                break;
            default:
                return value;
        }
        if (value.length != size) {
            return value;
        }
        byte[] sortable = value.clone();
        boolean floating = type == ValueType.FLOAT || type == ValueType.DOUBLE;
        if (floating && sortable[0] < 0) {
            for (int i = 0; i < sortable.length; i++) {
                sortable[i] = (byte) ~sortable[i];
            }
        } else {
            sortable[0] ^= (byte) 0x80;
        }
        return sortable;
    }
}

/*
 * Stand-in for the global index extension of the HBase distribution that this tool was written
 * for, which no registry serves: the marker bytes of index rows.
 * An index row key is each index value between VALUE_START_DELIMITER_BYTES and
 * END_DELIMITER_BYTES (two zero bytes for a null), then the data row key between the same two.
 * END_DELIMITER_BYTES is the lowest byte, so a value sorts before the values it is a prefix of.
 */
package org.apache.hadoop.hbase.hindex.global.common;

public final class Constants {
    public static final byte[] VERIFIED_BYTES = {0x01};
    public static final byte[] VALUE_START_DELIMITER_BYTES = {0x01};
    public static final byte[] END_DELIMITER_BYTES = {0x00};

    private Constants() {
    }
}

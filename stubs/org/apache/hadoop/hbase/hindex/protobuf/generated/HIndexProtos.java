/*
 * Stand-in for the index extension of the HBase distribution that this tool was written for,
 * which no registry serves: the value types of index columns.
 */
package org.apache.hadoop.hbase.hindex.protobuf.generated;

public final class HIndexProtos {
    private HIndexProtos() {
    }

    /**
     * An index column.
     */
    public static final class ColumnQualifier {
        private ColumnQualifier() {
        }

        /**
         * The type of an index column's values.
         */
        public enum ValueType {
            STRING, INT, FLOAT, LONG, DOUBLE, SHORT, BYTE, CHAR
        }
    }
}

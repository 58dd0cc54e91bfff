/*
 * Stand-in for the global index extension of the HBase distribution that this tool was written
 * for, which no registry serves: the value types of index columns.
 */
package org.apache.hadoop.hbase.hindex.global.common;

public enum ValueType {
    STRING, INTEGER, FLOAT, LONG, DOUBLE, SHORT, BYTE
}

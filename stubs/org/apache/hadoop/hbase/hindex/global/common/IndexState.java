/*
 * Stand-in for the global index extension of the HBase distribution that this tool was written
 * for, which no registry serves: the states of an index.
 */
package org.apache.hadoop.hbase.hindex.global.common;

public enum IndexState {
    ACTIVE, UNUSABLE, BUILDING
}

/*
 * Stand-in for the index extension of the HBase distribution that this tool was written for,
 * which no registry serves: the output format of indexed tables, which writes the HFiles as
 * HFileOutputFormat2 does.
 */
package org.apache.hadoop.hbase.hindex.mapreduce;

import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;

public class HIndexHFileOutputFormat2 extends HFileOutputFormat2 {
}

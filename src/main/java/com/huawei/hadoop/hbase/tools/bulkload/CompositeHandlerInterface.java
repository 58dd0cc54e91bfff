package com.huawei.hadoop.hbase.tools.bulkload;

/**
 * Builds one value from several fields of an input line. A composite column's class turns the
 * fields listed for the composite into its cell value; a user rowkey class
 * (import.rowkey.class) turns all the fields of a line into its row key. Implementations are
 * loaded by name and need a public no-argument constructor.
 */
public interface CompositeHandlerInterface {
    /**
     * @param values the fields, as text, in the order the XML lists them
     * @return the bytes to store
     * @throws IllegalArgumentException when the fields do not make a value; the line is bad
     */
    byte[] handle(String[] values);
}

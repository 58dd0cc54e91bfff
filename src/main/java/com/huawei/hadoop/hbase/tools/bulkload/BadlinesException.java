package com.huawei.hadoop.hbase.tools.bulkload;

/**
 * Unchecked failure of the badlines expression of an XML mapping.
 */
public class BadlinesException extends RuntimeException {
    private static final long serialVersionUID = 6190348834265128391L;

    public BadlinesException(String message) {
        super(message);
    }
}

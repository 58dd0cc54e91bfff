package com.huawei.hadoop.hbase.tools.bulkload;

/**
 * Thrown when the command line or the XML mapping of an import is wrong. The tools print its
 * message with the usage text and stop before any job runs.
 */
public class UsageException extends Exception {
    private static final long serialVersionUID = 2315869420154271263L;

    public UsageException(String message) {
        super(message);
    }

    public UsageException(String message, Throwable cause) {
        super(message, cause);
    }
}

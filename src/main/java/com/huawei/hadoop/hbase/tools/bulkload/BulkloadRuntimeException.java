package com.huawei.hadoop.hbase.tools.bulkload;

/**
 * Unchecked failure of a bulk-load step that cannot go on, such as an XML mapping that cannot be
 * read back in a task.
 */
public class BulkloadRuntimeException extends RuntimeException {
    private static final long serialVersionUID = -4420163580981322817L;

    public BulkloadRuntimeException(String message) {
        super(message);
    }

    public BulkloadRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Stand-in for the global index extension of the HBase distribution that this tool was written
 * for, which no registry serves: hands out the global index admin.
 */
package org.apache.hadoop.hbase.hindex.global.impl;

import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.hindex.global.GlobalIndexAdmin;

public final class GlobalIndexClient {
    private GlobalIndexClient() {
    }

    public static GlobalIndexAdmin newIndexAdmin(Admin admin) {
        return new GlobalIndexAdmin(admin);
    }
}

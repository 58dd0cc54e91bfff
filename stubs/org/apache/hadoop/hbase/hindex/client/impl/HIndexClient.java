/*
 * Stand-in for the index extension of the HBase distribution that this tool was written for,
 * which no registry serves: hands out the index admin.
 */
package org.apache.hadoop.hbase.hindex.client.impl;

import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.hindex.client.HIndexAdmin;

public final class HIndexClient {
    private HIndexClient() {
    }

    public static HIndexAdmin newHIndexAdmin(Admin admin) {
        return new HIndexAdmin(admin);
    }
}

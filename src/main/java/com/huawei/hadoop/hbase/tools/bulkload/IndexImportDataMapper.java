package com.huawei.hadoop.hbase.tools.bulkload;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;

/**
 * Default mapper of IndexImportData: the lines are handled as by ImportDataMapper, and each good
 * line goes out as one Put, for PutCombiner and PutSortReducer.
 */
public class IndexImportDataMapper extends ImportDataMapper {
    @Override
    protected void emit(Context context, byte[] row, List<KeyValue> cells) throws IOException, InterruptedException {
        Put put = new Put(row);
        for (KeyValue cell : cells) {
            put.add(cell);
        }
        context.write(new ImmutableBytesWritable(row), put);
    }
}

package com.huawei.hadoop.hbase.tools.bulkload;

import java.io.IOException;
import java.util.TreeSet;

import org.apache.hadoop.hbase.CellComparator;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * Reducer of ImportData: turns the cell bytes that ImportDataMapper wrote for a row back into
 * cells and writes them in sorted order, as HFileOutputFormat2 needs.
 */
public class ImportSortReducer
        extends Reducer<ImmutableBytesWritable, ImmutableBytesWritable, ImmutableBytesWritable, KeyValue> {
    @Override
    protected void reduce(ImmutableBytesWritable row, Iterable<ImmutableBytesWritable> cells, Context context)
            throws IOException, InterruptedException {
        TreeSet<KeyValue> sorted = new TreeSet<>(CellComparator.getInstance());
        for (ImmutableBytesWritable cell : cells) {
            sorted.add(new KeyValue(cell.copyBytes()));
        }
        for (KeyValue cell : sorted) {
            context.write(row, cell);
        }
    }
}

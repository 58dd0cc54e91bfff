package com.huawei.hadoop.hbase.tools.bulkload;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.spark.sql.Row;

/**
 * Turns the fields of Spark SQL rows into the bytes of HBase row keys and cells.
 */
public final class SparkBulkLoadUtils {
    private SparkBulkLoadUtils() {
    }

    /**
     * @param forceToStr whether every value is stored as its text
     * @return the field's bytes by its type: Bytes.toBytes of strings, numbers, booleans and
     *         decimals, binary values as they are, the text of dates, timestamps, arrays, maps and
     *         structs; null for null
     */
    public static byte[] convertRowValueToByteArray(Row row, int index, boolean forceToStr) {
        if (row.isNullAt(index)) {
            return null;
        }
        Object value = row.get(index);
        if (forceToStr) {
            return Bytes.toBytes(value.toString());
        } else if (value instanceof Boolean) {
            return Bytes.toBytes((Boolean) value);
        } else if (value instanceof BigDecimal) {
            return Bytes.toBytes((BigDecimal) value);
        } else if (value instanceof byte[]) {
            return (byte[]) value;
        }
        // strings and numbers as the XML column types store them, any other value as its text
        return ColumnTypeEnum.toBytes(value);
    }

    /**
     * @return the text of the rowkey columns, found in the row by name, joined by the separator;
     *         a null value gives empty text
     */
    public static byte[] generateRowkeyFromStringCols(Row row, List<String> rowColumns, String separator) {
        StringBuilder rowkey = new StringBuilder();
        for (int i = 0; i < rowColumns.size(); i++) {
            Object value = row.get(row.fieldIndex(rowColumns.get(i)));
            rowkey.append(i == 0 ? "" : separator).append(value == null ? "" : value.toString());
        }
        return rowkey.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * @return the bytes of the rowkey columns, found in the row by name, joined by the separator
     *         bytes; a null value gives no bytes
     */
    public static byte[] generateRowkey(Row row, List<String> rowColumns, byte[] separator) {
        ByteArrayOutputStream rowkey = new ByteArrayOutputStream();
        for (int i = 0; i < rowColumns.size(); i++) {
            if (i > 0) {
                rowkey.write(separator, 0, separator.length);
            }
            byte[] value = convertRowValueToByteArray(row, row.fieldIndex(rowColumns.get(i)), false);
            if (value != null) {
                rowkey.write(value, 0, value.length);
            }
        }
        return rowkey.toByteArray();
    }
}

/*
 * Holds the parsed rules of one import, set through its setters and read for every line by
 * ImportDataMapper. It checks nothing itself, so arrays that go together must be set with matching
 * lengths and with indexes below columnsNum.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import org.nutz.el.El;

/**
 * The rules of one import element of the XML mapping, as ImportData.Parser reads them: which
 * fields become normal and composite cells, and the badlines and rowkey expressions with the
 * fields they use. All field indexes are 0-based.
 */
public class RegulationDomain {
    private String id;
    /**
     * The field count a line must have to use this import.
     */
    private int columnsNum;
    /**
     * Field index of each normal column; position i pairs with columnType[i] and with the i-th
     * family and qualifier pair of this import's id.
     */
    private Integer[] columnIndex;
    private ColumnTypeEnum[] columnType;
    /**
     * One row per composite column: the field indexes whose texts, in that order, go to the
     * handler at the same position in compositeColumnHandler.
     */
    private Integer[][] compositeColumnIndex;
    private CompositeHandlerInterface[] compositeColumnHandler;
    /**
     * When false, badlines and its three arrays are never read.
     */
    private boolean hasBadlines;
    private El badlines;
    /**
     * badlinesIndex, badlinesReplacer and badlinesType run in parallel: entry i binds the name
     * badlinesReplacer[i] in the expression to field badlinesIndex[i] parsed as badlinesType[i].
     */
    private Integer[] badlinesIndex;
    private String[] badlinesReplacer;
    private ColumnTypeEnum[] badlinesType;
    /**
     * Used only when no user rowkey class is set; its three arrays follow the same parallel rule
     * as those of badlines, and String.valueOf of the result, as UTF-8, becomes the row key.
     */
    private El rowkey;
    private Integer[] rowkeyIndex;
    private String[] rowkeyReplacer;
    private ColumnTypeEnum[] rowkeyType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getColumnsNum() {
        return columnsNum;
    }

    public void setColumnsNum(int columnsNum) {
        this.columnsNum = columnsNum;
    }

    public Integer[] getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(Integer[] columnIndex) {
        this.columnIndex = columnIndex;
    }

    public ColumnTypeEnum[] getColumnType() {
        return columnType;
    }

    public void setColumnType(ColumnTypeEnum[] columnType) {
        this.columnType = columnType;
    }

    public Integer[][] getCompositeColumnIndex() {
        return compositeColumnIndex;
    }

    public void setCompositeColumnIndex(Integer[][] compositeColumnIndex) {
        this.compositeColumnIndex = compositeColumnIndex;
    }

    public CompositeHandlerInterface[] getCompositeColumnHandler() {
        return compositeColumnHandler;
    }

    public void setCompositeColumnHandler(CompositeHandlerInterface[] compositeColumnHandler) {
        this.compositeColumnHandler = compositeColumnHandler;
    }

    public boolean isHasBadlines() {
        return hasBadlines;
    }

    public void setHasBadlines(boolean hasBadlines) {
        this.hasBadlines = hasBadlines;
    }

    public El getBadlines() {
        return badlines;
    }

    public void setBadlines(El badlines) {
        this.badlines = badlines;
    }

    public Integer[] getBadlinesIndex() {
        return badlinesIndex;
    }

    public void setBadlinesIndex(Integer[] badlinesIndex) {
        this.badlinesIndex = badlinesIndex;
    }

    public String[] getBadlinesReplacer() {
        return badlinesReplacer;
    }

    public void setBadlinesReplacer(String[] badlinesReplacer) {
        this.badlinesReplacer = badlinesReplacer;
    }

    public ColumnTypeEnum[] getBadlinesType() {
        return badlinesType;
    }

    public void setBadlinesType(ColumnTypeEnum[] badlinesType) {
        this.badlinesType = badlinesType;
    }

    public El getRowkey() {
        return rowkey;
    }

    public void setRowkey(El rowkey) {
        this.rowkey = rowkey;
    }

    public Integer[] getRowkeyIndex() {
        return rowkeyIndex;
    }

    public void setRowkeyIndex(Integer[] rowkeyIndex) {
        this.rowkeyIndex = rowkeyIndex;
    }

    public String[] getRowkeyReplacer() {
        return rowkeyReplacer;
    }

    public void setRowkeyReplacer(String[] rowkeyReplacer) {
        this.rowkeyReplacer = rowkeyReplacer;
    }

    public ColumnTypeEnum[] getRowkeyType() {
        return rowkeyType;
    }

    public void setRowkeyType(ColumnTypeEnum[] rowkeyType) {
        this.rowkeyType = rowkeyType;
    }
}

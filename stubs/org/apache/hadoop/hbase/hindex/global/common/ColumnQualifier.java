/*
 * Stand-in for the global index extension of the HBase distribution that this tool was written
 * for, which no registry serves: a column of an index, equal by content.
 */
package org.apache.hadoop.hbase.hindex.global.common;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.hadoop.hbase.util.Bytes;

public class ColumnQualifier implements Serializable {
    private static final long serialVersionUID = 4075214736420116235L;

    private final byte[] family;
    private final byte[] qualifier;
    private final ValueType valueType;

    public ColumnQualifier(byte[] family, byte[] qualifier, ValueType valueType) {
        this.family = family;
        this.qualifier = qualifier;
        this.valueType = valueType;
    }

    public byte[] getFamily() {
        return family;
    }

    public byte[] getQualifier() {
        return qualifier;
    }

    public String getQualifierString() {
        return Bytes.toString(qualifier);
    }

    public ValueType getValueType() {
        return valueType;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ColumnQualifier)) {
            return false;
        }
        ColumnQualifier column = (ColumnQualifier) other;
        return Arrays.equals(family, column.family) && Arrays.equals(qualifier, column.qualifier)
                && valueType == column.valueType;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(family) * 31 + Arrays.hashCode(qualifier);
    }

    @Override
    public String toString() {
        return Bytes.toString(family) + ':' + getQualifierString();
    }
}

/*
 * Stand-in for the global index extension of the HBase distribution that this tool was written
 * for, which no registry serves: a byte buffer with a settable position.
 */
package org.apache.hadoop.hbase.hindex.global.util;

import java.util.Arrays;

public final class ByteArrayBuilder {
    private byte[] buffer;
    private final boolean fixedSize;
    private int position;

    private ByteArrayBuilder(int capacity, boolean fixedSize) {
        this.buffer = new byte[capacity];
        this.fixedSize = fixedSize;
    }

    /**
     * @param fixedSize true for a buffer that holds exactly capacity bytes, false for one that
     *                  grows as bytes are put
     */
    public static ByteArrayBuilder allocate(int capacity, boolean fixedSize) {
        return new ByteArrayBuilder(capacity, fixedSize);
    }

    public ByteArrayBuilder put(byte[] bytes) {
        if (!fixedSize && position + bytes.length > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(position + bytes.length, buffer.length * 2));
        }
        System.arraycopy(bytes, 0, buffer, position, bytes.length);
        position += bytes.length;
        return this;
    }

    public int position() {
        return position;
    }

    public ByteArrayBuilder position(int newPosition) {
        this.position = newPosition;
        return this;
    }

    /**
     * @return the buffer itself: all of it for a fixed buffer, the bytes up to the position
     *         otherwise
     */
    public byte[] array() {
        return fixedSize ? buffer : Arrays.copyOf(buffer, position);
    }
}

package jeus.io.impl.nio.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Makes the buffers the network code reads into.
 */
public class ByteBufferCreator {
    public static ByteBuffer allocateByteBuffer(boolean direct, int capacity, boolean bigEndian) {
        ByteBuffer buffer = direct ? ByteBuffer.allocateDirect(capacity) : ByteBuffer.allocate(capacity);
        return buffer.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Nothing is pooled: the buffer is left to the garbage collector.
     */
    public static void freeByteBuffer(ByteBuffer buffer) {
    }
}

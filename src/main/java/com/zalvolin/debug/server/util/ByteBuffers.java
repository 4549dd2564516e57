/*
 * Grows a byte buffer so that a given number of bytes fits after its current position, keeping the
 * bytes already written.
 */
package com.zalvolin.debug.server.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ByteBuffers {

	// defaultCap and direct are not used: a new buffer is always direct and at least 4096 bytes.
	public static ByteBuffer ensureCapacity(ByteBuffer buffer, int added, int defaultCap, boolean direct, ByteOrder byteOrder) {
        int newLimit = buffer != null ? buffer.position() + added : added;
        // A buffer with capacity 4096 at position 4000 asked for 200 more gives newLimit 4200, so
        // its capacity doubles to 8192.
        if (buffer == null || buffer.capacity() < newLimit) {
            int minCapacity = buffer == null ? 4096 : buffer.capacity() << 1;
            while (minCapacity < newLimit) {
                // Doubling past half of Integer.MAX_VALUE would overflow, so the exact need is
                // used instead.
                if (minCapacity > (Integer.MAX_VALUE >> 1)) {
                    minCapacity = newLimit;
                    break;
                }
                minCapacity <<= 1;
            }
            ByteBuffer tmpBuffer = ByteBuffer.allocateDirect(minCapacity);
            tmpBuffer.order(byteOrder);
            if (buffer != null) {
                // Flip exposes bytes 0 up to the position; after the copy the new buffer's
                // position matches the old one.
                buffer.flip();
                tmpBuffer.put(buffer);
            }
            buffer = tmpBuffer;
        }
        return buffer;
	}
}

/*
 * Encodes a big-endian framed message into one reusable buffer and writes it to a channel.
 * startMessage resets the buffer and writes an 11-byte header with a zero length placeholder. The
 * write methods append fields at the current position and grow the buffer as needed. flush patches
 * the real length into the first four bytes and sends the frame, so each message needs
 * startMessage before its writes and flush after them.
 */
package com.zalvolin.debug.server.binary;

import com.zalvolin.debug.server.util.ByteBuffers;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.WritableByteChannel;

public final class BinaryWriter implements Closeable {
    
    private static final int DEFAULT_CAPACITY = 4096;
    /**
     * The same 11-byte header layout that BinaryReader parses.
     */
    private static final int HEADER_SIZE = 11;
    private static final byte MARKER = 0;
    
    private final WritableByteChannel channel;
    private ByteBuffer buffer;

    public BinaryWriter(WritableByteChannel channel) {
        this.channel = channel;
    }

    @Override
    public void close() {
        try {
            channel.close();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    private void ensureCapacity(int size) {
        buffer = ByteBuffers.ensureCapacity(buffer, size, DEFAULT_CAPACITY, true, ByteOrder.BIG_ENDIAN);
    }
    
    public BinaryWriter startMessage() {
        if (buffer != null) {
            // Clearing before growing lets ensureCapacity measure from position 0, so each frame's
            // header starts at offset 0 and the previous frame is discarded.
            buffer.clear();
        }
        ensureCapacity(HEADER_SIZE);
        buffer.putInt(0); // Length placeholder.
        // The message id is 0 here, and the marker lands in the byte BinaryReader skips as flags.
        buffer.putInt(0);
        buffer.put(MARKER);
        // These two bytes sit at the offsets BinaryReader reads as major and minor version.
        buffer.put((byte) 64);
        buffer.put((byte) 100);
        return this;
    }

    private void finishMessage(short flags) {
        flush();
    }


    public BinaryWriter writeBoolean(boolean val) {
        ensureCapacity(1);
        buffer.put(val ? (byte) 1 : (byte) 0);
        return this;
    }

    public BinaryWriter writeByte(byte val) {
        ensureCapacity(1);
        buffer.put(val);
        return this;
    }

    public BinaryWriter writeShort(short val) {
        ensureCapacity(2);
        buffer.putShort(val);
        return this;
    }

    public BinaryWriter writeChar(char val) {
        ensureCapacity(2);
        buffer.putChar(val);
        return this;
    }

    public BinaryWriter writeInt(int val) {
        ensureCapacity(4);
        buffer.putInt(val);
        return this;
    }

    private BinaryWriter writeIntArray(int[] val) {
        // Shifting by 2 gives 4 bytes per int, so 3 ints need 12 bytes; no element count is
        // written.
        ensureCapacity(val.length << 2);
        for (int i = 0; i < val.length; i++) {
            buffer.putInt(val[i]);
        }
        return this;
    }

    public BinaryWriter writeLong(long val) {
        ensureCapacity(8);
        buffer.putLong(val);
        return this;
    }

    public BinaryWriter writeLongValue(long val) {
        ensureCapacity(8);
        buffer.putLong(val);
        return this;
    }

    private BinaryWriter writeLongArray(long[] val) {
        // Shifting by 3 gives 8 bytes per long; no element count is written.
        ensureCapacity(val.length << 3);
        for (int i = 0; i < val.length; i++) {
            buffer.putLong(val[i]);
        }
        return this;
    }

    public BinaryWriter writeFloat(float val) {
        ensureCapacity(4);
        buffer.putFloat(val);
        return this;
    }

    public BinaryWriter writeDouble(double val) {
        ensureCapacity(8);
        buffer.putDouble(val);
        return this;
    }

    public BinaryWriter writeString(String val) {
        try {
            // Written as a 4-byte UTF-8 byte count followed by the bytes; a null string throws
            // NullPointerException from getBytes.
            byte[] data = val.getBytes("UTF8");
            ensureCapacity(4 + data.length);
            buffer.putInt(data.length);
            buffer.put(data);
        } catch (UnsupportedEncodingException e) {
            throw new Error(e);
        }
        return this;
    }

    public void flush() {
        try {
            // The position is the frame length with the header included: a header plus one
            // writeInt gives 15.
            int position = buffer.position();
            buffer.flip();
            // An absolute put moves no position, so the whole flipped frame still goes out.
            buffer.putInt(0, position);
            // Channel writes may be partial, so this loops until nothing remains; the buffer is
            // not cleared here, and the next startMessage does that.
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Decodes framed big-endian messages from a readable channel. readHeader consumes an 11-byte
 * header, then the first typed read loads the whole payload into one reusable buffer, and each
 * later read decodes the next field from it in order. skipPayload discards a payload instead of
 * decoding it. Each message needs readHeader first, then reads or skipPayload, and IOExceptions
 * surface as unchecked rethrows.
 */
package com.zalvolin.debug.server.binary;

import com.zalvolin.debug.server.util.ByteBuffers;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ReadableByteChannel;

public final class BinaryReader implements Closeable {
    private static final int DEFAULT_CAPACITY = 4096;
    /**
     * Header layout: a 4-byte total length that includes the header, a 4-byte message id, one
     * flags byte, then one byte each for major and minor version.
     */
    private static final int HEADER_SIZE = 11;

    private final ReadableByteChannel channel;
    private ByteBuffer buffer;
    /**
     * Payload bytes still unread on the channel; readPayload and skipPayload bring it to zero.
     */
    private int payloadRemaining;
    private int messageId;
    private int majorVersion;
    private int minorVersion;

    public BinaryReader(ReadableByteChannel channel) {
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

    public int getMessageId() {
        return messageId;
    }

    public int getPayloadRemaining() {
        return payloadRemaining;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public void readHeader() {
        // Clearing first makes ensureCapacity measure from position 0, so the header always lands
        // at the start of the buffer.
        if (buffer != null) {
            buffer.clear();
        }
        ensureCapacity(HEADER_SIZE);
        // Limiting to exactly 11 bytes keeps fillBuffer from reading into the payload.
        buffer.limit(HEADER_SIZE);
        fillBuffer();

        buffer.flip();
        int length = buffer.getInt();
        // The length counts the header itself, so a length of 27 leaves 16 payload bytes; anything
        // under 11 cannot describe a frame.
        if (length < HEADER_SIZE) {
            throw sneakyThrow(new IOException("Invalid message length: " + length));
        }
        payloadRemaining = length - HEADER_SIZE;
        messageId = buffer.getInt();
        // Ignore flags
        buffer.get();
        majorVersion = buffer.get() & 0xff;
        minorVersion = buffer.get() & 0xff;
        buffer.clear();
        // A limit of 0 leaves nothing to decode until readPayload loads the payload.
        buffer.limit(0);
    }

    private void readPayload() {
        // The payload is already loaded or is empty, so reads keep decoding from the current
        // position; with an empty payload the limit stays 0 and any get throws
        // BufferUnderflowException.
        if (payloadRemaining == 0) {
            return;
        }
        buffer.clear();
        int remaining = payloadRemaining;
        // Reads in chunks of at most 4096 bytes and grows the buffer as the position advances, so
        // a 10000-byte payload takes 4096, 4096 and 1808; ensureCapacity copies what was already
        // read, so the position carries over.
        while (remaining > 0) {
            int chunk = Math.min(remaining, DEFAULT_CAPACITY);
            ensureCapacity(chunk);
            buffer.limit(buffer.position() + chunk);
            fillBuffer();
            remaining -= chunk;
        }
        // Flip sets the limit to the bytes loaded and rewinds to 0 for decoding.
        buffer.flip();
        payloadRemaining = 0;
    }

    public Object readBoolean() {
        readPayload();
        return buffer.get() != 0;
    }

    public byte readByte() {
        readPayload();
        return buffer.get();
    }

    public short readShort() {
        readPayload();
        return buffer.getShort();
    }

    public char readChar() {
        readPayload();
        return buffer.getChar();
    }

    public int readInt() {
        readPayload();
        return buffer.getInt();
    }

    public long readLong() {
        readPayload();
        return buffer.getLong();
    }

    public float readFloat() {
        readPayload();
        return buffer.getFloat();
    }

    public double readDouble() {
        readPayload();
        return buffer.getDouble();
    }

    public String readString() {
        readPayload();
        try {
            // A string is a 4-byte byte count followed by that many UTF-8 bytes.
            byte[] data = new byte[buffer.getInt()];
            buffer.get(data);
            return new String(data, 0, data.length, "UTF8");
        } catch (UnsupportedEncodingException e) {
            throw sneakyThrow(e);
        }
    }

    private void fillBuffer() {
        try {
            // A channel read may return fewer bytes than asked, so this loops until the limit is
            // reached; -1 means the stream ended mid-frame.
            while (buffer.hasRemaining()) {
                if (channel.read(buffer) == -1) {
                    throw new IOException("eof");
                }
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }
    
    public void skipPayload() {
        try {
            // Needs the buffer allocated by readHeader; after readPayload has run,
            // payloadRemaining is 0 and this does nothing.
            while (payloadRemaining > 0) {
                buffer.clear();
                // Capping the limit at what is left keeps bytes of the next header from being
                // consumed; the count actually read is subtracted, which may be less than asked.
                buffer.limit(Math.min(payloadRemaining, buffer.capacity()));
                int num = channel.read(buffer);
                if (num == -1) {
                    throw new IOException("eof");
                }
                payloadRemaining -= num;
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

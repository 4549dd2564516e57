/*
 * Wraps a writable channel so that isOpen, write and close each run while holding the wrapped
 * channel's monitor, which lets several writers share one channel. The lock covers one call at a
 * time, so a frame sent through several write calls is only locked per call. An IOException from
 * close or write is rethrown unchecked.
 */
package com.zalvolin.debug.server.binary;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

public final class SynchronizedChannel implements WritableByteChannel {

    private final WritableByteChannel delegate;
	
    public SynchronizedChannel(WritableByteChannel delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean isOpen() {
        synchronized (delegate) {
            return delegate.isOpen();
        }
    }

    @Override
    public void close() {
        try {
            synchronized (delegate) {
                delegate.close();
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }
    
    @Override
    public int write(ByteBuffer src) {
        try {
            synchronized (delegate) {
                return delegate.write(src);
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

package com.zalvolin.debug.server.jdwp;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * How JdwpServer reaches its debugger.
 */
public interface Transport {

    /**
     * Blocks until a debugger is connected.
     */
    SocketChannel connect() throws IOException;

    /**
     * Stops any more debuggers from connecting.
     */
    default void close() {
    }
}

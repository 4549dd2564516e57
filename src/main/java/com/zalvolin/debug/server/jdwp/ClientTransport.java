package com.zalvolin.debug.server.jdwp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

/**
 * Connects to a debugger that listens on a port of this machine (jdb -listen).
 */
public final class ClientTransport implements Transport {
    private final int port;

    public ClientTransport(int port) {
        this.port = port;
    }

    @Override
    public SocketChannel connect() throws IOException {
        // Here the debugger listens and this side dials it; close() is the interface's default and
        // does nothing.
        return SocketChannel.open(new InetSocketAddress("localhost", port));
    }
}

package com.zalvolin.debug.server.jdwp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * Listens on a port for one debugger to attach.
 */
public final class ServerTransport implements Transport {
    private final int port;
    private ServerSocketChannel server;
    private boolean closed;

    /**
     * @throws IOException when the port is taken; the port is not kept, connect() binds it again
     */
    public ServerTransport(int port) throws IOException {
        this.port = port;
        // Binding and releasing at once reports a taken port here, in the constructor.
        new ServerSocket(port).close();
    }

    @Override
    public SocketChannel connect() throws IOException {
        ServerSocketChannel channel = ServerSocketChannel.open();
        // The closed check and the stored channel share close()'s lock: a close() that comes first
        // makes this throw, and a later one closes the stored channel, so accept() fails.
        synchronized (this) {
            if (closed) {
                channel.close();
                throw new ClosedChannelException();
            }
            server = channel;
        }
        // Bound outside the lock, so close() never waits on bind or accept.
        channel.bind(new InetSocketAddress(port));
        return channel.accept();
    }

    @Override
    public synchronized void close() {
        // Set even when no channel is open yet, so a later connect() throws at once.
        closed = true;
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
            // Already closed.
        }
    }
}

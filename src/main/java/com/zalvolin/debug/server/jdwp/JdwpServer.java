package com.zalvolin.debug.server.jdwp;

import com.zalvolin.debug.server.Log;
import com.zalvolin.debug.server.binary.BinaryReader;
import com.zalvolin.debug.server.binary.BinaryWriter;
import com.zalvolin.debug.server.binary.MessageWriter;
import com.zalvolin.debug.server.binary.SynchronizedChannel;
import com.zalvolin.debug.server.jdwp.handler.DebuggerHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CountDownLatch;

/**
 * Serves one debugger over JDWP: its commands are answered by DebuggerHandler, and the app's
 * events are forwarded to it, on threads of the server's own.
 */
public final class JdwpServer {
    private static final String LOG_TAG = "JdwpServer";
    /**
     * JDWP has the debugger send these 14 ASCII bytes first and the VM answer with the same bytes.
     */
    private static final byte[] HANDSHAKE = "JDWP-Handshake".getBytes();

    private final DebuggerHandler handler;
    private final Transport transport;
    private final boolean daemon;
    /**
     * Counted down when the session ends: the debugger disconnected, or it was sent VM_DEATH.
     */
    private final CountDownLatch ended = new CountDownLatch(1);
    private volatile SocketChannel channel;
    /**
     * Volatile because the serving thread writes it and any thread may read it.
     */
    private volatile long lastPacketTime = Long.MAX_VALUE;

    private JdwpServer(DebuggerHandler handler, Transport transport, boolean daemon) {
        this.handler = handler;
        this.transport = transport;
        this.daemon = daemon;
    }

    /**
     * Connects through the transport and serves the debugger on a thread of its own.
     *
     * @param daemon whether the server's threads are daemons
     */
    public static JdwpServer start(DebuggerHandler handler, Transport transport, boolean daemon) {
        JdwpServer server = new JdwpServer(handler, transport, daemon);
        // Returns at once; connecting and the handshake happen on the new thread.
        server.startThread("JdwpServer", server::serve);
        return server;
    }

    private Thread startThread(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(daemon);
        thread.start();
        return thread;
    }

    private void serve() {
        Thread events = null;
        try (SocketChannel channel = transport.connect()) {
            this.channel = channel;
            ByteBuffer handshake = ByteBuffer.allocate(HANDSHAKE.length);
            // A read may return fewer bytes than asked, so this loops until all 14 have arrived.
            while (handshake.hasRemaining()) {
                if (channel.read(handshake) == -1) {
                    throw new IOException("eof");
                }
            }
            // The answer goes out only after the debugger's handshake has been read in full.
            channel.write(ByteBuffer.wrap(HANDSHAKE));
            Log.debugFormat(LOG_TAG, "Debugger connected from %s", channel.getRemoteAddress());
            // The event thread and this thread both write through this one wrapper.
            SynchronizedChannel out = new SynchronizedChannel(channel);
            BinaryWriter eventWriter = new BinaryWriter(out);
            // Started only after the handshake, so no event packet can go out before it.
            events = startThread("JdwpServer events", () -> {
                try {
                    handler.forwardEvents(eventWriter);
                    // Ends the session once VM_DEATH is sent, so stop() returns even while the
                    // debugger stays connected.
                    ended.countDown();
                } catch (InterruptedException e) {
                    // The session ended first.
                }
            });
            BinaryReader reader = new BinaryReader(channel);
            MessageWriter replies = new MessageWriter(out);
            // Left only through an exception, which the catch below logs.
            while (true) {
                reader.readHeader();
                lastPacketTime = System.currentTimeMillis();
                Log.debugFormat(LOG_TAG, "debugger -> VM: id %d, command %d,%d, %d bytes of data", reader.getMessageId(),
                        reader.getMajorVersion(), reader.getMinorVersion(), reader.getPayloadRemaining());
                short error = handler.handle(reader, replies);
                Log.debugFormat(LOG_TAG, "VM -> debugger: reply to id %d, error %d", reader.getMessageId(), error);
            }
        } catch (Throwable t) {
            Log.debugFormat(LOG_TAG, "Debugger session ended: %s", t);
        } finally {
            // The interrupt breaks the event thread's wait, so it stops forwarding to a closed
            // channel.
            if (events != null) {
                events.interrupt();
            }
            // Also counted down here, so stop() returns when the debugger disconnects or
            // connecting failed.
            ended.countDown();
        }
    }

    /**
     * The System.currentTimeMillis() of the debugger's latest packet, Long.MAX_VALUE before its
     * first.
     */
    public long getLastPacketTime() {
        return lastPacketTime;
    }

    /**
     * Lets no other debugger attach, then waits until the attached debugger's session ends. An
     * interrupt ends the session at once.
     */
    public void stop() {
        // For a ServerTransport this makes a connect() that is still waiting fail, so serve() ends
        // and counts down.
        transport.close();
        try {
            ended.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            // Normally the try-with-resources in serve() has closed it already; this matters when
            // await was interrupted, since closing ends the serving thread's read.
            if (channel != null) {
                channel.close();
            }
        } catch (IOException e) {
            // Already closed.
        }
    }
}

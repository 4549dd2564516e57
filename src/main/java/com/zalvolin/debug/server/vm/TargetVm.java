package com.zalvolin.debug.server.vm;

import com.zalvolin.debug.compiler.CompilerContext;
import com.zalvolin.debug.server.info.ArchInfo;
import com.zalvolin.debug.server.info.FileInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robovm.compiler.config.Arch;
import org.robovm.compiler.config.OS;
import org.robovm.libimobiledevice.IDevice;
import org.robovm.libimobiledevice.IDeviceConnection;

/**
 * The debugger's end of the app's debug channel: it connects to the app's debug port, reads the
 * handshake, then reads the app's replies and events on a thread of its own.
 */
public final class TargetVm {
    private static final byte THREAD_RESUME = 51;
    private static final byte THREAD_ATTACHED = 100;
    private static final byte THREAD_STARTED = 101;
    private static final byte THREAD_DETACHED = 102;
    /**
     * Its payload is two longs: the class's address, then its class info's address.
     */
    private static final byte CLASS_LOADED = 107;

    private final AutoCloseable channel;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final List<EventSet> eventSets = new ArrayList<>();
    private final Set<Long> threads = new LinkedHashSet<>();
    private final Map<Long, Long> classes = new LinkedHashMap<>();
    /**
     * Pending requests by id; the reader thread completes them, or fails them all when the channel
     * closes.
     */
    private final Map<Long, CompletableFuture<byte[]>> replies = new ConcurrentHashMap<>();
    private final AtomicLong requestIds = new AtomicLong();
    private volatile boolean resumed;
    private volatile boolean closed;

    /**
     * @param device the device that runs the app, or null when it runs on this host
     */
    public TargetVm(CompilerContext context, File executable, FileInfo fileInfo, ArchInfo archInfo, OS os, Arch arch,
            int port, IDevice device) throws IOException {
        InputStream input;
        OutputStream output;
        if (device == null) {
            // On this host the app's debug port is reached over TCP on localhost; on a device,
            // through the device's connection.
            Socket socket = new Socket("localhost", port);
            channel = socket;
            input = socket.getInputStream();
            output = socket.getOutputStream();
        } else {
            IDeviceConnection connection = device.connect(port);
            channel = connection;
            input = connection.getInputStream();
            output = connection.getOutputStream();
        }
        in = new DataInputStream(new BufferedInputStream(input));
        out = new DataOutputStream(new BufferedOutputStream(output));
        // The handshake: the debug-port variable's address, then N pairs of a class-info address
        // and a method's code address. Nothing here needs them yet.
        in.readLong();
        // Each pair is two longs, 16 bytes; N = 3 skips 48 bytes.
        in.skipBytes(in.readInt() * 16);
        // Started only after the handshake is read, so the reader thread never sees handshake
        // bytes.
        Thread reader = new Thread(this::readPackets, "TargetVm reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void readPackets() {
        try {
            while (true) {
                // Each packet is a kind byte, an id long, a length long and that many payload
                // bytes. Id 0 marks an event; any other id answers the request with that id.
                byte kind = in.readByte();
                long id = in.readLong();
                byte[] payload = new byte[(int) in.readLong()];
                in.readFully(payload);
                if (id != 0) {
                    // A reply that no request is waiting for is dropped.
                    CompletableFuture<byte[]> reply = replies.remove(id);
                    if (reply != null) {
                        reply.complete(payload);
                    }
                } else {
                    onEvent(kind, ByteBuffer.wrap(payload));
                }
            }
        } catch (IOException e) {
            // The channel closed: the app has exited, or close() was called.
        }
        // Set before the pending replies are failed, so a resume() that registers afterwards sees
        // it and fails its own reply.
        closed = true;
        replies.values().forEach(reply -> reply.completeExceptionally(new IOException("The debug channel closed")));
        // Every session ends with a VM_DEATH set, which makes DebuggerHandler.forwardEvents
        // return.
        addEventSet(new EventSet.Event(EventSet.VM_DEATH, 0));
    }

    private void onEvent(byte kind, ByteBuffer payload) {
        switch (kind) {
        case THREAD_ATTACHED:
        case THREAD_STARTED:
        case THREAD_DETACHED:
            long thread = payload.getLong();
            synchronized (threads) {
                if (kind == THREAD_DETACHED) {
                    threads.remove(thread);
                } else {
                    threads.add(thread);
                }
            }
            // Attach and start both become THREAD_START; detach becomes THREAD_DEATH.
            addEventSet(new EventSet.Event(kind == THREAD_DETACHED ? EventSet.THREAD_DEATH : EventSet.THREAD_START, thread));
            break;
        case CLASS_LOADED:
            synchronized (classes) {
                classes.put(payload.getLong(), payload.getLong());
            }
            addEventSet();
            break;
        // Unknown kinds still add an empty set, so the list holds one set per app event.
        default:
            addEventSet();
        }
    }

    private void addEventSet(EventSet.Event... events) {
        synchronized (eventSets) {
            eventSets.add(new EventSet(events));
            // Wakes waitForEventSet, which compares against the count it saw on entry.
            eventSets.notifyAll();
        }
    }

    /**
     * The event sets received so far, oldest first.
     */
    public List<EventSet> getEventSets() {
        synchronized (eventSets) {
            // A copy, so callers can index it without the lock while more sets arrive.
            return new ArrayList<>(eventSets);
        }
    }

    /**
     * Waits up to ms for the next event set.
     */
    public void waitForEventSet(int ms) throws InterruptedException {
        synchronized (eventSets) {
            int count = eventSets.size();
            long deadline = System.currentTimeMillis() + ms;
            // Loops because wait may wake early; it stops once a set is added or the time is up.
            // An ms of 0 or less returns at once instead of waiting forever.
            for (long left = ms; eventSets.size() == count && left > 0; left = deadline - System.currentTimeMillis()) {
                eventSets.wait(left);
            }
        }
    }

    /**
     * The thread objects of the app's live threads.
     */
    public List<Long> getThreads() {
        synchronized (threads) {
            return new ArrayList<>(threads);
        }
    }

    /**
     * The loaded classes: each class's address to its class info's address.
     */
    public Map<Long, Long> getClasses() {
        synchronized (classes) {
            return new LinkedHashMap<>(classes);
        }
    }

    /**
     * Resumes the whole VM, which lets an app that waits for resume enter its main method.
     */
    public void resume() throws IOException {
        long id = requestIds.incrementAndGet();
        CompletableFuture<byte[]> reply = new CompletableFuture<>();
        // Registered before the packet is written, so a reply that comes at once finds its future.
        replies.put(id, reply);
        // After the channel has closed, the reader fails no more futures, so this one is failed
        // here.
        if (closed) {
            reply.completeExceptionally(new IOException("The debug channel closed"));
        }
        synchronized (out) {
            out.writeByte(THREAD_RESUME);
            out.writeLong(id);
            out.writeLong(8);
            out.writeLong(0);
            out.flush();
        }
        // Blocks until the app replies or the channel closes; a failure surfaces as
        // CompletionException, not IOException.
        reply.join();
        resumed = true;
    }

    public boolean isResumed() {
        return resumed;
    }

    public void close() {
        try {
            // The reader's next read then fails, and readPackets fails the pending replies and
            // adds VM_DEATH.
            channel.close();
        } catch (Exception e) {
            // Already closed.
        }
    }
}

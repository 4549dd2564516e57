/*
 * The server's command thread calls handle once per command, and the events thread runs
 * forwardEvents; the two share only the requests map, which is why it is concurrent. Commands are
 * dispatched on their set and command numbers combined into one int, and any not listed gets error
 * 99 with no data. Events are matched against stored requests by kind alone, since a request's
 * modifiers are never read.
 */
package com.zalvolin.debug.server.jdwp.handler;

import com.zalvolin.debug.server.Log;
import com.zalvolin.debug.server.binary.BinaryReader;
import com.zalvolin.debug.server.binary.BinaryWriter;
import com.zalvolin.debug.server.binary.MessageWriter;
import com.zalvolin.debug.server.vm.EventSet;
import com.zalvolin.debug.server.vm.TargetVm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robovm.compiler.config.Config;

/**
 * Answers the debugger's JDWP commands from the TargetVm and the Config, and forwards the app's
 * events that the debugger asked for.
 */
public final class DebuggerHandler {
    private static final String LOG_TAG = "DebuggerHandler";
    private static final short NOT_IMPLEMENTED = 99;
    private static final byte BREAKPOINT = 2;
    private static final byte CLASS = 1;
    /**
     * Verified, prepared and initialized.
     */
    private static final int CLASS_STATUS = 7;
    private static final byte SUSPEND_NONE = 0;
    /**
     * How many capability flags each reply holds, all written as false.
     */
    private static final int CAPABILITIES = 7;
    private static final int CAPABILITIES_NEW = 32;
    /**
     * Ids are the app's addresses.
     */
    private static final int ID_SIZE = 8;

    private final TargetVm vm;
    private final Config config;
    /**
     * The debugger's event requests: request id to event kind.
     */
    private final Map<Integer, Byte> requests = new ConcurrentHashMap<>();
    /**
     * Ids start at 1, so none clashes with the 0 sent with the automatic VM_DEATH.
     */
    private final AtomicInteger requestIds = new AtomicInteger();

    public DebuggerHandler(TargetVm vm, Config config) {
        this.vm = vm;
        this.config = config;
    }

    /**
     * Answers the command whose header the reader has just read.
     *
     * @return the reply's error code
     */
    public short handle(BinaryReader command, MessageWriter reply) throws IOException {
        reply.startMessage(command.getMessageId());
        // For example, command set 1, command 7 gives 0x0107, IDSizes.
        short error = answer(command.getMajorVersion() << 8 | command.getMinorVersion(), command, reply);
        // Skipping what answer left unread keeps the reader at the next header; EventRequest.Set,
        // for one, reads only the event kind.
        command.skipPayload();
        reply.finishFrame(error);
        return error;
    }

    private short answer(int command, BinaryReader in, MessageWriter out) throws IOException {
        switch (command) {
        case 0x0101: // VirtualMachine.Version
            // Description, JDWP version 1.8, VM version and VM name.
            out.writeString("RoboVM app").writeInt(1).writeInt(8).writeString("1.8").writeString("RoboVM");
            break;
        case 0x0107: // VirtualMachine.IDSizes: field, method, object, reference type and frame ids
            for (int i = 0; i < 5; i++) {
                out.writeInt(ID_SIZE);
            }
            break;
        case 0x0103: // VirtualMachine.AllClasses
        case 0x0114: // VirtualMachine.AllClassesWithGeneric
            // The app names its loaded classes by address alone, so each is named after its class
            // info's address.
            Map<Long, Long> classes = vm.getClasses();
            // The map is a copy, so its size matches the entries written.
            out.writeInt(classes.size());
            classes.forEach((type, info) -> {
                // A class info at 0x1f00 gives "Lclass_1f00;"; the class's own address is its
                // reference type id.
                out.writeByte(CLASS).writeLong(type).writeString("Lclass_" + Long.toHexString(info) + ";");
                if (command == 0x0114) {
                    out.writeString("");
                }
                out.writeInt(CLASS_STATUS);
            });
            break;
        case 0x010C: // VirtualMachine.Capabilities
        case 0x0111: // VirtualMachine.CapabilitiesNew
            for (int i = command == 0x010C ? CAPABILITIES : CAPABILITIES_NEW; i > 0; i--) {
                out.writeBoolean(false);
            }
            break;
        case 0x0104: // VirtualMachine.AllThreads
            List<Long> threads = vm.getThreads();
            out.writeInt(threads.size());
            for (long thread : threads) {
                out.writeLong(thread);
            }
            break;
        case 0x010D: // VirtualMachine.ClassPaths
            // The base directory is the working directory.
            out.writeString(new File("").getAbsolutePath());
            writePaths(out, config.getClasspath());
            writePaths(out, config.getBootclasspath());
            break;
        case 0x0109: // VirtualMachine.Resume
            // Blocks until the app answers; a failure propagates out of handle and ends the
            // server's session.
            vm.resume();
            break;
        case 0x0106: // VirtualMachine.Dispose
            requests.clear();
            break;
        case 0x0F01: // EventRequest.Set
            // Only the event kind is read, so a request matches every event of that kind.
            int requestId = requestIds.incrementAndGet();
            requests.put(requestId, in.readByte());
            out.writeInt(requestId);
            break;
        case 0x0F02: // EventRequest.Clear
            // The event kind is read to reach the id; an unknown id changes nothing.
            in.readByte();
            requests.remove(in.readInt());
            break;
        case 0x0F03: // EventRequest.ClearAllBreakpoints
            // Removing through the values view removes whole entries.
            requests.values().removeIf(kind -> kind == BREAKPOINT);
            break;
        default:
            return NOT_IMPLEMENTED;
        }
        return 0;
    }

    private static void writePaths(MessageWriter out, List<File> paths) {
        out.writeInt(paths.size());
        for (File path : paths) {
            out.writeString(path.getAbsolutePath());
        }
    }

    /**
     * Sends the debugger, as Event.Composite packets, the app's event sets that it asked for, and
     * VM_DEATH always; returns once VM_DEATH is sent.
     */
    public void forwardEvents(BinaryWriter events) throws InterruptedException {
        // The VM's list only grows, so next marks the first set not yet forwarded and each is sent
        // once, in order; a set that arrives between the copy and the wait is picked up after at
        // most 100 ms.
        for (int next = 0; ; vm.waitForEventSet(100)) {
            List<EventSet> sets = vm.getEventSets();
            for (; next < sets.size(); next++) {
                if (forward(sets.get(next), events)) {
                    return;
                }
            }
        }
    }

    /**
     * @return whether the set held VM_DEATH
     */
    private boolean forward(EventSet set, BinaryWriter events) {
        // Each entry is event kind, request id, thread.
        List<long[]> matched = new ArrayList<>();
        boolean death = false;
        for (EventSet.Event event : set.getEvents()) {
            if (event.kind == EventSet.VM_DEATH) {
                death = true;
                // Added even with no request for it, under request id 0.
                matched.add(new long[] {event.kind, 0, 0});
            }
            // Each matching request adds its own entry: two THREAD_START requests give two entries
            // for one event.
            requests.forEach((id, kind) -> {
                if (kind == event.kind) {
                    matched.add(new long[] {event.kind, id, event.thread});
                }
            });
        }
        // Sets with no matches, such as class loads, send nothing.
        if (!matched.isEmpty()) {
            events.startMessage().writeByte(SUSPEND_NONE).writeInt(matched.size());
            for (long[] event : matched) {
                events.writeByte((byte) event[0]).writeInt((int) event[1]);
                // VM_DEATH entries carry no thread id.
                if (event[0] != EventSet.VM_DEATH) {
                    events.writeLong(event[2]);
                }
            }
            events.flush();
            Log.debugFormat(LOG_TAG, "VM -> debugger: Event.Composite with %d events, the first of kind %d", matched.size(), matched.get(0)[0]);
        }
        return death;
    }
}

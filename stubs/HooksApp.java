/*
 * Stand-in for a compiled app with its runtime, which can't run here. With the launch flags that
 * the debug plug-in adds, it is the app's end of the debug channel whose debugger's end is
 * src/main/java/com/zalvolin/debug/server/vm/TargetVm.java: it opens its debug port, reports it,
 * accepts the debugger, sends the handshake and its events, waits for resume when asked to, then
 * runs: it prints a line with its own arguments, starts and ends one more thread, and exits. Its
 * ids and addresses are its own counters.
 *
 * Run: java stubs/HooksApp.java [-rvm:EnableHooks] [-rvm:PrintDebugPort[=<file>]] [-rvm:WaitForResume] <args>
 */

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class HooksApp {
    private static long counter = 0x10000;
    private static DataOutputStream out;

    private static synchronized long nextId() {
        return counter += 16;
    }

    private static void send(int kind, long requestId, long... payload) {
        synchronized (HooksApp.class) {
            try {
                out.writeByte(kind);
                out.writeLong(requestId);
                out.writeLong(payload.length * 8L);
                for (long value : payload) {
                    out.writeLong(value);
                }
                out.flush();
            } catch (IOException e) {
                // The debugger has gone; the app runs on.
            }
        }
    }

    public static void main(String[] args) throws Exception {
        boolean hooks = false;
        boolean waitForResume = false;
        String printPort = null;
        List<String> appArgs = new ArrayList<>();
        for (String arg : args) {
            if (arg.equals("-rvm:EnableHooks")) {
                hooks = true;
            } else if (arg.equals("-rvm:WaitForResume")) {
                waitForResume = true;
            } else if (arg.startsWith("-rvm:PrintDebugPort")) {
                printPort = arg.substring("-rvm:PrintDebugPort".length());
            } else {
                appArgs.add(arg);
            }
        }
        CountDownLatch resumed = new CountDownLatch(waitForResume ? 1 : 0);
        Socket debugger = null;
        if (hooks) {
            ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            if (printPort != null && printPort.startsWith("=")) {
                Files.write(Paths.get(printPort.substring(1)), String.valueOf(server.getLocalPort()).getBytes("US-ASCII"));
            } else if (printPort != null) {
                System.err.println("[DEBUG] hooks: debugPort=" + server.getLocalPort());
            }
            debugger = server.accept();
            server.close();
            out = new DataOutputStream(debugger.getOutputStream());
            out.writeLong(nextId());
            out.writeInt(1);
            out.writeLong(nextId());
            out.writeLong(nextId());
            send(100, 0, nextId(), nextId());
            send(107, 0, nextId(), nextId());
            DataInputStream in = new DataInputStream(debugger.getInputStream());
            Socket channel = debugger;
            Thread commands = new Thread(() -> {
                try {
                    while (true) {
                        int command = in.readByte();
                        long requestId = in.readLong();
                        byte[] payload = new byte[(int) in.readLong()];
                        in.readFully(payload);
                        if (command != 50 && command != 51) {
                            channel.close();
                            return;
                        }
                        send(command, requestId);
                        if (command == 51 && payload.length == 8 && java.nio.ByteBuffer.wrap(payload).getLong() == 0) {
                            resumed.countDown();
                        }
                    }
                } catch (IOException e) {
                    // The debugger closed the channel.
                }
            });
            commands.setDaemon(true);
            commands.start();
        }
        resumed.await();
        System.out.println("HooksApp main " + String.join(" ", appArgs));
        long threadObject = nextId();
        long thread = nextId();
        Thread worker = new Thread(() -> System.out.println("HooksApp worker thread"));
        if (debugger != null) {
            send(101, 0, threadObject, thread);
        }
        worker.start();
        worker.join();
        if (debugger != null) {
            send(102, 0, threadObject, thread, 0);
            debugger.close();
        }
    }
}

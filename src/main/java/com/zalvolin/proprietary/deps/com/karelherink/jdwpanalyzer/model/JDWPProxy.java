package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

/**
 * Stands between a debugger and a JDWP VM and prints each packet that it passes. The constructor
 * does the proxying: it accepts one debugger on port, connects to the VM at "host:port", passes the
 * handshake and every packet both ways unchanged, and returns when either side closes.
 */
public final class JDWPProxy {
    /**
     * The JDWP handshake is the 14 ASCII bytes of "JDWP-Handshake", sent by the debugger and
     * echoed back by the VM.
     */
    private static final int HANDSHAKE_LENGTH = 14;
    /**
     * This is the bit in the flags byte that marks a reply; a command has it clear.
     */
    private static final int REPLY_FLAG = 0x80;
    private static final int ACCEPT_TIMEOUT_MS = 200;

    private final PrintStream out;

    /**
     * @param connectTimeout ms to wait for the VM's connection, 0 for no limit
     * @param readTimeout ms that either side may stay silent, 0 for no limit
     * @param out where the packet lines go, System.out when null
     */
    public JDWPProxy(int port, String vmAddress, int connectTimeout, int readTimeout, PrintStream out) throws IOException {
        this.out = out != null ? out : System.out;
        // The port is whatever follows the last colon, so vmAddress must contain a colon.
        int colon = vmAddress.lastIndexOf(':');
        // Resources close in reverse order: the VM socket first, then the debugger socket, then
        // the server socket.
        try (ServerSocket server = new ServerSocket(port);
             Socket debugger = acceptDebugger(server);
             Socket vm = new Socket()) {
            vm.connect(new InetSocketAddress(vmAddress.substring(0, colon), Integer.parseInt(vmAddress.substring(colon + 1))), connectTimeout);
            debugger.setSoTimeout(readTimeout);
            vm.setSoTimeout(readTimeout);
            DataInputStream fromDebugger = new DataInputStream(debugger.getInputStream());
            DataInputStream fromVm = new DataInputStream(vm.getInputStream());
            DataOutputStream toDebugger = new DataOutputStream(debugger.getOutputStream());
            DataOutputStream toVm = new DataOutputStream(vm.getOutputStream());
            // One buffer serves both ways: the VM's 14 bytes overwrite the debugger's before they
            // go back.
            byte[] handshake = new byte[HANDSHAKE_LENGTH];
            fromDebugger.readFully(handshake);
            toVm.write(handshake);
            fromVm.readFully(handshake);
            toDebugger.write(handshake);

            Thread vmToDebugger = new Thread(() -> relay(fromVm, toDebugger, "VM -> debugger", debugger, vm));
            // It is a daemon thread, so it cannot keep the JVM alive if the join below is
            // interrupted.
            vmToDebugger.setDaemon(true);
            vmToDebugger.start();
            relay(fromDebugger, toVm, "debugger -> VM", debugger, vm);
            // Each relay closes both sockets, so this returns once the other direction has also
            // ended.
            vmToDebugger.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Waits for the debugger in short accept timeouts, so that a thread stopped meanwhile (as the
     * debug plug-in ends its analyzer) gets back to Java code and ends.
     */
    private static Socket acceptDebugger(ServerSocket server) throws IOException {
        server.setSoTimeout(ACCEPT_TIMEOUT_MS);
        while (true) {
            try {
                return server.accept();
            } catch (SocketTimeoutException e) {
                // No debugger yet.
            }
        }
    }

    /**
     * Passes packets until its side closes, then closes both so that the other direction ends too.
     */
    private void relay(DataInputStream in, DataOutputStream to, String direction, Socket debugger, Socket vm) {
        try {
            while (true) {
                // The length counts the whole packet, including its own 4 bytes; a bare 11-byte
                // header leaves 7 bytes in rest.
                int length = in.readInt();
                byte[] rest = new byte[length - 4];
                in.readFully(rest);
                // Each packet is forwarded and flushed before it is printed, so the receiver never
                // waits for the printout.
                to.writeInt(length);
                to.write(rest);
                to.flush();
                // After the length: id, flags, then the command set and command, or a reply's error code.
                ByteBuffer header = ByteBuffer.wrap(rest);
                // rest holds the id at 0-3 and the flags at 4. At 5-6 comes the command set and
                // command, or a reply's error code. For example, "command 1,7" with length 11 is a
                // packet with no data.
                String what = (header.get(4) & REPLY_FLAG) != 0
                        ? "reply error " + header.getShort(5)
                        : "command " + (header.get(5) & 0xff) + "," + (header.get(6) & 0xff);
                out.println(direction + " id " + header.getInt(0) + " " + what + " length " + length);
            }
        } catch (IOException e) {
            // Either side closed.
        }
        // Closing both sockets makes the other relay's blocking read throw, which ends that
        // direction.
        try {
            debugger.close();
            vm.close();
        } catch (IOException e) {
            // Already closed.
        }
    }
}

/*
 * Plays both the debugger and the VM around one JDWPProxy running on its own thread. The handshake
 * and one command go one way and one reply goes the other, and each must arrive unchanged before
 * the printed log is compared.
 */
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class JDWPProxyTest {

    private static byte[] read(Socket socket, int length) throws IOException {
        byte[] data = new byte[length];
        new DataInputStream(socket.getInputStream()).readFully(data);
        return data;
    }

    @Test(timeout = 20000)
    public void relaysTheHandshakeAndPacketsBothWaysAndPrintsThem() throws Exception {
        byte[] handshake = "JDWP-Handshake".getBytes("US-ASCII");
        // Command packet: length 11, id 7, flags 0, command set 1, command 1, no data.
        byte[] command = {0, 0, 0, 11, 0, 0, 0, 7, 0, 1, 1};
        // Reply packet: length 15, id 7, reply flag 0x80, error code 0, then four data bytes
        // holding 42.
        byte[] reply = {0, 0, 0, 15, 0, 0, 0, 7, (byte) 0x80, 0, 0, 0, 0, 0, 42};
        int proxyPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            proxyPort = socket.getLocalPort();
        }
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try (ServerSocket vmServer = new ServerSocket(0)) {
            Thread proxy = new Thread(() -> {
                try {
                    new JDWPProxy(proxyPort, "localhost:" + vmServer.getLocalPort(), 0, 0, new PrintStream(log, true));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            proxy.start();
            Socket debugger = null;
            // Retries every 20 ms until the proxy's server socket accepts.
            while (debugger == null) {
                try {
                    debugger = new Socket("localhost", proxyPort);
                } catch (ConnectException notYetListening) {
                    Thread.sleep(20);
                }
            }
            debugger.getOutputStream().write(handshake);
            // Sent before the VM side is accepted: the proxy connects to the VM only after taking
            // a debugger, so these bytes wait in the socket buffers.
            debugger.getOutputStream().write(command);
            try (Socket vm = vmServer.accept()) {
                assertArrayEquals(handshake, read(vm, 14));
                vm.getOutputStream().write(handshake);
                assertArrayEquals(command, read(vm, command.length));
                vm.getOutputStream().write(reply);
                assertArrayEquals(handshake, read(debugger, 14));
                assertArrayEquals(reply, read(debugger, reply.length));
                debugger.close();
                // Closing the debugger ends the proxy's relays, so its constructor returns and the
                // thread ends.
                proxy.join();
            }
        }
        // Line separators are normalised so that the check holds on any platform.
        assertEquals("debugger -> VM id 7 command 1,1 length 11\nVM -> debugger id 7 reply error 0 length 15\n",
                log.toString().replace(System.lineSeparator(), "\n"));
    }
}

/*
 * Tests the debug plug-in's host session end to end: the app in stubs/HooksApp.java runs as a
 * child JVM, DebugLaunchPlugin.runOnHost runs on its own thread, and a JDI debugger reaches it by
 * attaching or by listening. Private plug-in fields and setupLogging are reached by reflection, so
 * a session can start from a bare Config. Traffic checks read the log directory or the captured
 * System.out. The remaining tests each exercise one part alone: the proxy runnable, cleanup, the
 * file logger, the binary reader, the server transport and the debug port filter.
 */
package com.zalvolin.debug.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.ListeningConnector;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.VMDeathEvent;
import com.zalvolin.debug.server.binary.BinaryReader;
import com.zalvolin.debug.server.info.ArchInfo;
import com.zalvolin.debug.server.info.FileInfo;
import com.zalvolin.debug.server.jdwp.ServerTransport;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robovm.compiler.config.Arch;
import org.robovm.compiler.config.Config;

public class DebugLaunchPluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns the builder's config field as it stands, without calling build(), so tests get a
     * Config from the plain builder setters.
     */
    static class HostConfigBuilder extends Config.Builder {
        Config unbuilt() {
            return config;
        }
    }

    /**
     * Binds port 0 so the system picks a free port, then closes the socket and returns its number
     * for later use.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Looks the field up on DebugLaunchPlugin itself, so only fields declared there can be set,
     * whatever their access.
     */
    private static void set(Object object, String name, Object value) throws Exception {
        Field field = DebugLaunchPlugin.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(object, value);
    }

    /**
     * Runs the stand-in app under runOnHost, with what beforeLaunch sets behind the license check,
     * while the debugger attaches; returns once the session has ended.
     */
    private void runSession(boolean clientMode, int jdwpPort, String... pluginArguments) throws Exception {
        HostConfigBuilder builder = new HostConfigBuilder();
        builder.debug(true).tmpDir(tmp.getRoot()).installDir(tmp.getRoot()).executableName("app");
        for (String argument : pluginArguments) {
            builder.addPluginArgument(argument);
        }
        Config config = builder.unbuilt();
        DebugLaunchPlugin plugin = new DebugLaunchPlugin();
        // The app writes its debug port into this file through -rvm:PrintDebugPort, and the
        // plug-in is given the same file.
        File portFile = tmp.newFile();
        set(plugin, "portFile", portFile);
        set(plugin, "fileInfoFuture", CompletableFuture.completedFuture(new FileInfo(0L, "app")));
        set(plugin, "archInfoFuture", CompletableFuture.completedFuture(new ArchInfo(Arch.x86_64, "app")));
        Method setupLogging = DebugLaunchPlugin.class.getDeclaredMethod("setupLogging", Config.class);
        setupLogging.setAccessible(true);
        // Invoked by reflection because it is private; it gets the same config whose plug-in
        // arguments were set above.
        setupLogging.invoke(plugin, config);

        // Runs the app from source with the java of the running JVM; "hello" is its one app
        // argument, echoed later in its first output line.
        Process app = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/HooksApp.java",
                "-rvm:PrintDebugPort=" + portFile, "-rvm:EnableHooks", "-rvm:WaitForResume", "hello").start();
        // runOnHost blocks for the whole session, so it gets its own thread while this one plays
        // the debugger.
        Thread session = new Thread(() -> plugin.runOnHost(config));
        session.start();
        // In client mode the test listens and the plug-in connects to it; otherwise the test
        // attaches, retrying until the plug-in listens.
        VirtualMachine debugger = clientMode ? listen(jdwpPort) : attach(jdwpPort);

        assertEquals(1, debugger.allThreads().size());
        assertEquals("the main class", 1, debugger.allClasses().size());
        // The name request must come back as an error that JDI raises as
        // UnsupportedOperationException; fail() runs only if a name is returned.
        try {
            debugger.allThreads().get(0).name();
            fail("ThreadReference.Name is not implemented");
        } catch (UnsupportedOperationException notImplemented) {
            // JDI's answer to error 99, NOT_IMPLEMENTED.
        }
        // The command after one that is not implemented is read right.
        assertEquals(1, debugger.allThreads().size());

        // The debugger stays quiet, so the plug-in resumes the app, which runs to its end.
        assertEquals("HooksApp main hello", new BufferedReader(new InputStreamReader(app.getInputStream())).readLine());
        // Takes event sets off the queue until one holds a VMDeathEvent; remove() blocks, so only
        // the test timeout bounds this loop.
        boolean death = false;
        while (!death) {
            for (Event event : debugger.eventQueue().remove()) {
                death |= event instanceof VMDeathEvent;
            }
        }
        session.join(10000);
        assertFalse("runOnHost returned", session.isAlive());
    }

    private static VirtualMachine attach(int port) throws Exception {
        Connector connector = Bootstrap.virtualMachineManager().attachingConnectors().stream()
                .filter(c -> c.name().equals("com.sun.jdi.SocketAttach")).findFirst().get();
        Map<String, Connector.Argument> arguments = connector.defaultArguments();
        arguments.get("hostname").setValue("localhost");
        arguments.get("port").setValue(String.valueOf(port));
        // Up to 201 tries 50 ms apart, about 10 s in all, before the last connection failure is
        // rethrown.
        for (int i = 0; ; i++) {
            try {
                return ((com.sun.jdi.connect.AttachingConnector) connector).attach(arguments);
            } catch (IOException notYetListening) {
                if (i == 200) {
                    throw notYetListening;
                }
                Thread.sleep(50);
            }
        }
    }

    private static VirtualMachine listen(int port) throws Exception {
        ListeningConnector connector = Bootstrap.virtualMachineManager().listeningConnectors().stream()
                .filter(c -> c.name().equals("com.sun.jdi.SocketListen")).findFirst().get();
        Map<String, Connector.Argument> arguments = connector.defaultArguments();
        arguments.get("port").setValue(String.valueOf(port));
        // Listens on the given port, takes one connection and stops listening in finally, so the
        // port is released even when accept fails.
        connector.startListening(arguments);
        try {
            return connector.accept(arguments);
        } finally {
            connector.stopListening(arguments);
        }
    }

    @Test(timeout = 60000)
    public void serverModeSessionLogsTheTrafficInLogdir() throws Exception {
        int port = freePort();
        File logdir = new File(tmp.getRoot(), "logs");
        // The same free port is both the plug-in's JDWP port and the one the test attaches to.
        runSession(false, port, "debug:jdwpport=" + port, "debug:logdir=" + logdir);
        // The session is expected to leave one log file there; the first file listed is the one
        // read.
        String log = new String(Files.readAllBytes(logdir.listFiles()[0].toPath()));
        // In JDWP, command set 1 command 7 is VirtualMachine.IDSizes, which carries no data; event
        // kind 99 in the next check is VM_DEATH.
        assertTrue(log, log.contains(", command 1,7, 0 bytes of data"));
        assertTrue(log, log.contains("Event.Composite with 1 events, the first of kind 99"));
    }

    /**
     * Runs a session as runSession does; returns what was printed on the console meanwhile.
     */
    private String runSessionOnConsole(boolean clientMode, String... pluginArguments) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // Swaps an autoflushing in-memory stream in for System.out; finally restores the old
        // stream even when the session fails.
        System.setOut(new PrintStream(console, true));
        try {
            int port = freePort();
            List<String> arguments = new ArrayList<>(List.of(pluginArguments));
            // Each session gets a fresh free port, passed to the plug-in and used by the debugger.
            arguments.add("debug:jdwpport=" + port);
            runSession(clientMode, port, arguments.toArray(new String[0]));
        } finally {
            System.setOut(stdout);
        }
        return console.toString();
    }

    @Test(timeout = 60000)
    public void clientModeSessionLogsTheTrafficOnTheConsole() throws Exception {
        String console = runSessionOnConsole(true, "debug:clientmode", "debug:logconsole");
        // Command set 11 command 1 is ThreadReference.Name; its 8 bytes are one thread ID, sent by
        // runSession's name() call.
        assertTrue(console, console.contains(", command 11,1, 8 bytes of data"));
    }

    @Test(timeout = 60000)
    public void analyzerSessionPassesThroughTheProxy() throws Exception {
        String console = runSessionOnConsole(false, "debug:jdwpanalyzer");
        // The pattern follows JDWPProxy's log line; length 11 is a bare header, since IDSizes has
        // no data, and (?s) lets .* cross line breaks.
        assertTrue(console, console.matches("(?s).*debugger -> VM id \\d+ command 1,7 length 11.*"));
    }

    /**
     * runDebugSession ends the analyzer with Thread.stop() then join(); with no debugger ever
     * attached, its thread is still waiting for one.
     */
    @SuppressWarnings("deprecation")
    @Test(timeout = 20000)
    public void anAnalyzerThatNoDebuggerReachedEndsWhenStopped() throws Exception {
        // Both ports are free and nothing connects to either, so the thread is left waiting for a
        // debugger.
        Thread proxy = new Thread(new JdwpProxyRunnable(freePort(), "localhost", freePort()));
        proxy.setDaemon(true);
        proxy.start();
        Thread.sleep(1000);
        proxy.stop();
        proxy.join(5000);
        assertFalse("the proxy thread ended", proxy.isAlive());
    }

    @Test(timeout = 5000)
    public void cleanupEndsTheWaitForADeviceWithGdbForwarding() throws Exception {
        HostConfigBuilder builder = new HostConfigBuilder();
        builder.debug(true).addPluginArgument("debug:forwardgdb");
        Config config = builder.unbuilt();
        DebugLaunchPlugin plugin = new DebugLaunchPlugin();
        // Any Throwable is swallowed, so the waiting thread ends quietly however cleanup stops it.
        Thread waiting = new Thread(() -> {
            try {
                plugin.waitForDeviceAndRun(config);
            } catch (Throwable interrupted) {
            }
        });
        waiting.setDaemon(true);
        waiting.start();
        set(plugin, "debugThread", waiting);
        // cleanup runs with the waiting thread stored as debugThread; the test passes only if it
        // returns within the 5 s timeout.
        plugin.cleanup();
    }

    @Test
    public void aLogFileThatCannotBeOpenedDoesNotFailTheLogging() {
        // The parent directory does not exist; the test passes if neither info call throws.
        FileLogger logger = new FileLogger(new File(tmp.getRoot(), "missing/debug.log"), false);
        logger.info("Waiting for JDWP client to connect");
        logger.info("Shutting down JDWP server");
    }

    @Test
    public void skippingAShortPayloadLeavesTheNextCommandWhole() {
        // First packet: length 19 = an 11-byte header (length, id, flags, two command bytes) plus
        // an 8-byte long; second packet: length 11, header only; 19 + 11 = 30 bytes.
        ByteBuffer commands = ByteBuffer.allocate(30);
        commands.putInt(19).putInt(1).put((byte) 0).put((byte) 11).put((byte) 1).putLong(42L);
        commands.putInt(11).putInt(2).put((byte) 0).put((byte) 1).put((byte) 7);
        BinaryReader reader = new BinaryReader(Channels.newChannel(new ByteArrayInputStream(commands.array())));
        reader.readHeader();
        reader.skipPayload();
        reader.readHeader();
        // Once skipPayload has passed the 8-byte long, the second header is read whole: id 2, and
        // its last header byte, 7, as the minor version.
        assertEquals(2, reader.getMessageId());
        assertEquals(7, reader.getMinorVersion());
    }

    @Test
    public void serverTransportRefusesATakenPortAndKeepsAFreeOne() throws Exception {
        try (ServerSocket taken = new ServerSocket(0)) {
            new ServerTransport(taken.getLocalPort());
            fail("the port is taken");
        } catch (BindException expected) {
        }
        int port = freePort();
        new ServerTransport(port);
        // Binding the same port again must succeed, so the ServerTransport built above leaves it
        // unbound.
        new ServerSocket(port).close();
    }

    @Test
    public void debugPortFilterParsesAPortLineSplitAcrossChunks() throws Exception {
        // A one-element array so that the anonymous class can store the port it is given.
        int[] port = {-1};
        DebugPortFilter filter = new DebugPortFilter() {
            public void setDebugPort(int debugPort) {
                port[0] = debugPort;
            }

            public void setAppLaunchInfo(org.robovm.libimobiledevice.util.AppLauncherCallback.AppLauncherInfo info) {
            }
        };
        byte[] chunk = "starting\n[DEBUG] hooks: debugP".getBytes("UTF-8");
        // The filter must hand back the very array it was given, since assertEquals compares
        // arrays by identity.
        assertEquals(chunk, filter.filterOutput(chunk));
        filter.filterOutput("ort=43".getBytes("UTF-8"));
        assertEquals("an unended line may still grow", -1, port[0]);
        // The \r ends the line, so the pieces debugP, ort=43 and 21 join into debugPort=4321 only
        // now.
        filter.filterOutput("21\r".getBytes("UTF-8"));
        assertEquals(4321, port[0]);
    }
}

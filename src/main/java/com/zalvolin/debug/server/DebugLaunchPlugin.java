/*
 * Launch plugin that attaches a JDWP debugger to a launched app. beforeLaunch resets state, sets
 * up logging, probes the JDWP port, starts the file and architecture lookups on the executor and
 * adds runtime flags so the app reports its debug port and waits to be resumed. afterLaunch starts
 * a daemon thread that gets that port, either from the device launcher callback or from a
 * temporary port file on the host. That thread then builds a TargetVm and runs runDebugSession,
 * which serves JDWP until the debugger settles and then resumes the app. cleanup interrupts and
 * joins that thread, and beforeLaunch calls it before it resets the shared fields.
 */
package com.zalvolin.debug.server;

import com.zalvolin.debug.compiler.CompilerContext;
import com.zalvolin.debug.server.info.ArchInfo;
import com.zalvolin.debug.server.info.FileInfo;
import com.zalvolin.debug.server.jdwp.ClientTransport;
import com.zalvolin.debug.server.jdwp.JdwpServer;
import com.zalvolin.debug.server.jdwp.ServerTransport;
import com.zalvolin.debug.server.jdwp.handler.DebuggerHandler;
import com.zalvolin.debug.server.vm.EventSet;
import com.zalvolin.debug.server.vm.TargetVm;
import com.zalvolin.lm.Feature;
import com.zalvolin.lm.LicenseManager;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.robovm.compiler.config.Config;
import org.robovm.compiler.plugin.LaunchPlugin;
import org.robovm.compiler.plugin.PluginArgument;
import org.robovm.compiler.plugin.PluginArguments;
import org.robovm.compiler.target.LaunchParameters;
import org.robovm.compiler.target.Target;
import org.robovm.compiler.target.ios.IOSDeviceLaunchParameters;
import org.robovm.compiler.target.ios.IOSTarget;
import org.robovm.libimobiledevice.util.AppLauncherCallback;

public class DebugLaunchPlugin extends LaunchPlugin {
    private static final String LOG_TAG = "DebugLaunchPlugin";
    private static final int CONNECT_TIMEOUT_MS = 30000;
    /**
     * Deadline for the host path to see the app write its port into portFile.
     */
    private static final int PORT_TIMEOUT_MS = 30000;
    /**
     * runDebugSession treats the debugger as settled once no JDWP packet has arrived for longer
     * than this.
     */
    private static final int SETTLE_TIME_MS = 1000;
    /**
     * Written from the launcher's callback thread and polled by the debug thread, hence volatile;
     * reset to null before each launch.
     */
    volatile AppLauncherCallback.AppLauncherInfo appLaunchInfo = null;
    /**
     * -1 means the port has not been reported yet; DebugLaunchCallback sets it from the port
     * parsed out of the app's output.
     */
    volatile int debugPort = -1;
    /**
     * The thread started by afterLaunch for the current launch; null when none is running.
     */
    private Thread debugThread = null;
    /**
     * Temporary file the host process writes its debug port into; beforeLaunch creates a fresh one
     * for each debug launch.
     */
    private File portFile;
    /**
     * Runs the FileInfo and ArchInfo lookups while install and launch proceed, on daemon threads.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Set in beforeLaunch and read with get() on the debug thread, which blocks until the lookup
     * ends; a failure inside the lookup comes back as an ExecutionException.
     */
    private volatile Future<FileInfo> fileInfoFuture;
    private volatile Future<ArchInfo> archInfoFuture;

    @Override
    public PluginArguments getArguments() {
        // The option helpers below read these names; a flag counts as on when it is given with an
        // empty value or with a value Boolean.parseBoolean reads as true.
        return new PluginArguments("debug", Arrays.asList(new PluginArgument("jdwpport", "<port>", "The port the debugger will listen for a JWDP connection, 12345 by default. Or the JDWP server port to connect to if clientMode is set."), new PluginArgument("clientmode", "Starts the debugger in JDWP client mode. It will try to connect to the specified JDWP server port"), new PluginArgument("jdwpanalyzer", "Start the JDWP analyzer."), new PluginArgument("logdir", "<dir>", "Dir to log all debugger communication to, defaults to -tmp dir."), new PluginArgument("logconsole", "Log all debugger communication to the console."), new PluginArgument("forwardgdb", "Forwards GDB protocol traffic for on-device debugging, defaults to false")));
    }

    @Override
    public void beforeLaunch(Config config, LaunchParameters launchParameters) {
        // Non-debug builds are left untouched; afterLaunch checks the same flag.
        if(config.isDebug()) {
            // When the feature is unlicensed, the report is made and the rest of the setup is
            // skipped, so no runtime flags are added to the launch.
            if(!LicenseManager.isLicensed(Feature.Debugger)) {
                LicenseManager.reportUnlicensed(Feature.Debugger);
            } else {
                // Stops any debug thread left from an earlier launch first, so that thread cannot
                // read the fields that are reset next.
                this.cleanup();
                this.appLaunchInfo = null;
                this.debugPort = -1;
                this.setupLogging(config);
                // Client mode connects out to a JDWP server instead of listening, so there is no
                // local port to probe.
                if(!this.isClientMode(config)) {
                    // Probe the JDWP port before launching
                    try {
                        new ServerTransport(this.getJdwpPort(config));
                    } catch (Throwable t) {
                        throw new DebuggerException("JDWP port " + this.getJdwpPort(config) + " already in use!", t);
                    }
                }

                this.portFile = null;

                try {
                    // createTempFile leaves an empty file, and the host path treats length 0 as
                    // not yet written.
                    this.portFile = File.createTempFile("port", ".log");
                } catch (IOException e) {
                    throw new DebuggerException("Couldn't create port file", e);
                }

                // The debug thread repeats this install-or-tmp choice, and both must resolve the
                // same executable.
                File installDir = config.isSkipInstall()?config.getTmpDir():config.getInstallDir();
                File executableFile = new File(installDir, config.getExecutableName());
                this.fileInfoFuture = this.executor.submit(new FileInfoCallable(executableFile));
                this.archInfoFuture = this.executor.submit(new ArchInfoCallable(config, executableFile));
                Target target = config.getTarget();
                // Each add at index 0 goes in front of the earlier ones, so the final order is
                // PrintDebugPort, EnableHooks, WaitForResume, then the app's own arguments.
                launchParameters.getArguments().add(0, "-rvm:WaitForResume");
                launchParameters.getArguments().add(0, "-rvm:EnableHooks");
                // On a device, PrintDebugPort gets no file path and the port is parsed from the
                // app's output by the launcher callback; on the host it is written to portFile.
                if(target instanceof IOSTarget && IOSTarget.isDeviceArch(target.getArch())) {
                    // Precondition: a device iOS target receives IOSDeviceLaunchParameters,
                    // otherwise this cast throws ClassCastException.
                    IOSDeviceLaunchParameters params = (IOSDeviceLaunchParameters)launchParameters;
                    if(this.isForwardGdb(config)) {
                        // findFreePort gives -1 when no socket could be bound, and that value is
                        // passed on as it is.
                        params.setForwardPort(findFreePort());
                    }

                    launchParameters.getArguments().add(0, "-rvm:PrintDebugPort");
                    params.setAppLauncherCallback(new DebugLaunchCallback(this));
                } else {
                    launchParameters.getArguments().add(0, "-rvm:PrintDebugPort=" + this.portFile.getAbsolutePath());
                }

            }
        }
    }

    @Override
    public void afterLaunch(Config config, LaunchParameters launchParameters, Process process) {
        if(config.isDebug()) {
            // Runs on its own thread because both run paths block until the debug session ends.
            this.debugThread = new Thread(new LaunchRunnable(this, config, launchParameters));
            this.debugThread.setName("SoftDebugLaunchPlugin Thread");
            this.debugThread.setDaemon(true);
            this.debugThread.start();
        }
    }

    /**
     * Device path. Polls every 10 ms until both the launcher info and the debug port are set. It
     * gives up after 30 s (30,000,000,000 ns) unless GDB forwarding is on; with forwarding on it
     * waits until interrupted.
     */
    protected final void waitForDeviceAndRun(Config config) {
        try {
            long start = System.nanoTime();

            // Wait for the app launcher to report the device and the debug port
            while(this.appLaunchInfo == null || this.debugPort == -1) {
                Thread.sleep(10L);

                // The limit is checked after each 10 ms sleep, so the wait can run over by about
                // one sleep.
                if(!this.isForwardGdb(config) && System.nanoTime() - start > TimeUnit.MILLISECONDS.toNanos(CONNECT_TIMEOUT_MS)) {
                    throw new DebuggerException("Couldn't connect to device");
                }
            }

            File installDir = config.isSkipInstall()?config.getTmpDir():config.getInstallDir();
            File executableFile = new File(installDir, config.getExecutableName());

            try {
                // get() blocks until the lookups submitted in beforeLaunch finish; an
                // ExecutionException from either one is wrapped in a DebuggerException below.
                TargetVm debugSession = new TargetVm(new CompilerContext(config), executableFile, this.fileInfoFuture.get(), this.archInfoFuture.get(), config.getOs(), config.getArch(), this.debugPort, this.appLaunchInfo.getDevice());

                // The session is closed on every exit; if the session run itself threw, a failure
                // from close is attached as suppressed so the first error is kept.
                Throwable failure = null;
                try {
                    this.runDebugSession(debugSession, config);
                } catch(Throwable e) {
                    failure = e;
                    throw e;
                } finally {
                    if (debugSession != null) {
                        if (failure != null) {
                            try {
                                debugSession.close();
                            } catch(Throwable closeFailure) {
                                failure.addSuppressed(closeFailure);
                            }
                        } else {
                            debugSession.close();
                        }
                    }
                }
            } catch (ExecutionException e) {
                throw new DebuggerException(e);
            }
        } catch (Throwable t) {
            // InterruptedException and every other throwable reach LaunchRunnable unchanged, and
            // it logs them.
            throw sneakyThrow(t);
        }
    }

    /**
     * Host path: waits for the app to write its debug port into portFile, parses the whole file
     * content as an int and runs one session with no device.
     */
    protected final void runOnHost(Config config) {
        try {
            File installDir = config.isSkipInstall()?config.getTmpDir():config.getInstallDir();
            File executableFile = new File(installDir, config.getExecutableName());
            // timeout is an absolute deadline on the nanoTime clock; start is kept separately only
            // for the elapsed-time log line.
            long timeout = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(PORT_TIMEOUT_MS);
            int port = -1;
            long start = System.nanoTime();

            while(true) {
                // If the thread is interrupted or there is no port file, port stays -1 and the
                // check below throws. The loop is only ever left by return or by a throw.
                if(!Thread.currentThread().isInterrupted() && this.portFile != null) {
                    // The launched process writes its debug port into the port file
                    if(!this.portFile.exists() || this.portFile.length() <= 0L) {
                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException e) {
                            // Restores the flag that the exception cleared, so the next pass skips
                            // reading the file and ends with "Process stopped prematurely".
                            Thread.currentThread().interrupt();
                        }

                        if(timeout < System.nanoTime()) {
                            throw new DebuggerException("Waiting for PID file timed out");
                        }
                        continue;
                    }

                    // Content that is not a plain integer throws NumberFormatException, which
                    // propagates out of the method.
                    port = Integer.parseInt(new String(Files.readAllBytes(this.portFile.toPath())));
                }

                // Worked value: 250,000,000 ns elapsed logs as 0.25secs.
                Log.debugFormat(LOG_TAG, "Got port address in " + (double)(System.nanoTime() - start) / 1.0E9D + "secs");
                if(port == -1) {
                    throw new DebuggerException("Process stopped prematurely");
                }

                try {
                    // A host run passes no device.
                    TargetVm debugSession = new TargetVm(new CompilerContext(config), executableFile, this.fileInfoFuture.get(), this.archInfoFuture.get(), config.getOs(), config.getArch(), port, null);
                    Throwable failure = null;

                    try {
                        this.runDebugSession(debugSession, config);
                    } catch(Throwable e) {
                        failure = e;
                        throw e;
                    } finally {
                        if (debugSession != null) {
                            if (failure != null) {
                                try {
                                    debugSession.close();
                                } catch(Throwable closeFailure) {
                                    failure.addSuppressed(closeFailure);
                                }
                            } else {
                                debugSession.close();
                            }
                        }
                    }
                    // Only one session runs; the loop repeats only while it waits for the port
                    // file.
                    return;
                } catch (ExecutionException e) {
                    throw new DebuggerException(e);
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Serves JDWP for the session and blocks until the debugger has been quiet for SETTLE_TIME_MS.
     * It then resumes the app if the debugger has not done so, and finally stops the server and
     * any analyzer proxy.
     */
    private void runDebugSession(TargetVm debugSession, Config config) {
        try {
            JdwpServer jdwpServer = null;
            Thread proxyThread = null;

            try {
                int configuredPort = this.getJdwpPort(config);
                boolean jdwpAnalyzer = this.isJdwpAnalyzer(config);
                // Example with the analyzer on and the default port: the proxy takes 12345 and the
                // server gets whatever free port findFreePort returns.
                int jdwpPort = configuredPort;
                if(jdwpAnalyzer) {
                    // The analyzer proxy takes the configured port, the server moves to a free one
                    jdwpPort = findFreePort();
                }

                // In client mode jdwpPort is the server port to connect to; otherwise it is the
                // port to listen on.
                jdwpServer = JdwpServer.start(new DebuggerHandler(debugSession, config), this.isClientMode(config)?new ClientTransport(jdwpPort):new ServerTransport(jdwpPort), false);
                if(jdwpAnalyzer) {
                    // startProxyThread returns only after a 1 s pause, which gives the proxy time
                    // to start.
                    proxyThread = startProxyThread("localhost", jdwpPort, configuredPort);
                }

                Log.debugFormat(LOG_TAG, "Waiting for JDWP client to connect");

                // Wait until the debugger has been quiet for a second
                while(!Thread.currentThread().isInterrupted() && System.currentTimeMillis() - jdwpServer.getLastPacketTime() <= SETTLE_TIME_MS) {
                    if(jdwpServer.getLastPacketTime() != Long.MAX_VALUE) {
                        Log.debugFormat(LOG_TAG, "Waiting for the debugger to settle...");
                    }
                    Thread.sleep(10L);
                }

                // If the debugger has already resumed the app, nothing more is done here.
                if(!debugSession.isResumed()) {
                    Log.debugFormat(LOG_TAG, "Debugger has settled. Resuming inferior.");
                    // When no event set holds any event yet, waitForEventSet is called with this
                    // limit before resuming, so an event set that arrives in that time is seen
                    // first.
                    int testEventSetTimeout = 5000;
                    boolean noEvents = true;

                    for(EventSet eventSet : debugSession.getEventSets()) {
                        if(eventSet.getEvents().length > 0) {
                            noEvents = false;
                            break;
                        }
                    }

                    if(noEvents) {
                        debugSession.waitForEventSet(testEventSetTimeout);
                    }

                    debugSession.resume();
                }

                Log.debugFormat(LOG_TAG, "Shutting down JDWP server");
            } finally {
                // Runs on normal exit, on interrupt and on error, so the server and any proxy are
                // stopped every time the session ends.
                if(jdwpServer != null) {
                    jdwpServer.stop();
                }

                if(proxyThread != null) {
                    proxyThread.stop();
                    proxyThread.join();
                }

            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    /**
     * Binding port 0 makes the OS pick a free port; the socket is closed again and only the number
     * is returned, or -1 if binding failed.
     */
    private static int findFreePort() {
        ServerSocket socket = null;

        int port;
        try {
            socket = new ServerSocket(0);
            port = socket.getLocalPort();
            return port;
        } catch (IOException e) {
            port = -1;
        } finally {
            if(socket != null) {
                try {
                    // A failure while closing is ignored because the port number has already been
                    // read.
                    socket.close();
                } catch (IOException e) {
                }
            }

        }

        return port;
    }

    /**
     * No action is taken on a failed launch; the next beforeLaunch calls cleanup before it sets up
     * again.
     */
    @Override
    public void launchFailed(Config config, LaunchParameters launchParameters) {
    }

    /**
     * runOnHost and runDebugSession check the interrupt flag in their loops; waitForDeviceAndRun
     * ends when interrupted in its sleep.
     */
    @Override
    public void cleanup() {
        if(this.debugThread != null) {
            this.debugThread.interrupt();

            try {
                // Waits for the debug thread to finish so the reset that follows does not overlap
                // with it; an interrupt of the calling thread ends this wait early and is only
                // logged.
                this.debugThread.join();
            } catch (InterruptedException e) {
                Log.debugException(LOG_TAG, e);
            }

            this.debugThread = null;
        }

    }

    private int getJdwpPort(Config config) {
        // Falls back to 12345 when the option is absent or not an integer, e.g. jdwpport=abc gives
        // 12345.
        int jdwpPort = 12345;
        Map<String, String> arguments = this.parseArguments(config);
        if(arguments.containsKey("jdwpport")) {
            try {
                jdwpPort = Integer.parseInt(arguments.get("jdwpport"));
            } catch (NumberFormatException e) {
            }
        }

        return jdwpPort;
    }

    private File getLogFile(Config config) {
        Map<String, String> arguments = this.parseArguments(config);
        File dir;
        // logdir is used when it is an existing directory or can be created; in every other case
        // the tmp dir is used.
        if(arguments.containsKey("logdir")) {
            dir = new File(arguments.get("logdir"));
            if(dir.exists()) {
                if(!dir.isDirectory()) {
                    dir = config.getTmpDir();
                }
            } else if(!dir.mkdirs()) {
                dir = config.getTmpDir();
            }
        } else {
            dir = config.getTmpDir();
        }

        // Gives names like debug_<year>-<month>-<day>-<hhmmss>.log; kk is the 1–24 hour field.
        return new File(dir, String.format("debug_%s.log", (new SimpleDateFormat("yyyy'-'MM'-'dd'-'kkmmss")).format(new Date())));
    }

    private boolean isClientMode(Config config) {
        Map<String, String> arguments = this.parseArguments(config);
        boolean isClientMode = false;
        // Example: clientmode given with no value or as TRUE turns it on, while clientmode=yes
        // leaves it off.
        if(arguments.containsKey("clientmode") && ("".equals(arguments.get("clientmode")) || Boolean.parseBoolean(arguments.get("clientmode")))) {
            isClientMode = true;
        }

        return isClientMode;
    }

    private boolean isForwardGdb(Config config) {
        Map<String, String> arguments = this.parseArguments(config);
        boolean isForwardGdb = false;
        if(arguments.containsKey("forwardgdb") && ("".equals(arguments.get("forwardgdb")) || Boolean.parseBoolean(arguments.get("forwardgdb")))) {
            isForwardGdb = true;
        }

        return isForwardGdb;
    }

    private boolean isLogConsole(Config config) {
        Map<String, String> arguments = this.parseArguments(config);
        boolean isLogConsole = false;
        if(arguments.containsKey("logconsole") && ("".equals(arguments.get("logconsole")) || Boolean.parseBoolean(arguments.get("logconsole")))) {
            isLogConsole = true;
        }

        return isLogConsole;
    }

    private boolean isJdwpAnalyzer(Config config) {
        Map<String, String> arguments = this.parseArguments(config);
        boolean isJdwpAnalyzer = false;
        if(arguments.containsKey("jdwpanalyzer") && ("".equals(arguments.get("jdwpanalyzer")) || Boolean.parseBoolean(arguments.get("jdwpanalyzer")))) {
            isJdwpAnalyzer = true;
        }

        return isJdwpAnalyzer;
    }

    private void setupLogging(Config config) {
        // Replaces the process-wide Log logger, so from here on every Log call writes to this
        // launch's file.
        Log.setLogger(new FileLogger(this.getLogFile(config), this.isLogConsole(config)));
    }

    private static Thread startProxyThread(String jdwpServerHost, int jdwpServerPort, int analyzerPort) {
        Thread proxyThread = new Thread(new JdwpProxyRunnable(analyzerPort, jdwpServerHost, jdwpServerPort));
        proxyThread.setDaemon(true);
        proxyThread.start();

        try {
            // If this pause is interrupted, the flag is restored so the settle loop in
            // runDebugSession sees it and stops waiting.
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        return proxyThread;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

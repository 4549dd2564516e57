package com.zalvolin.debug.server;

import org.robovm.libimobiledevice.util.AppLauncherCallback;

/**
 * Scans the app's output for the debug port line. The output is always passed through unchanged.
 */
public abstract class DebugPortFilter implements AppLauncherCallback {
    private static final String DEBUG_PORT_PREFIX = "[DEBUG] hooks: debugPort=";
    private StringBuilder outputBuffer = new StringBuilder();

    @Override
    public final byte[] filterOutput(byte[] data) {
        // outputBuffer becomes null once a port is found, after which output is no longer buffered
        // or parsed.
        if(this.outputBuffer != null) {
            try {
                String text = new String(data, "UTF-8");
                this.outputBuffer.append(text);
                String[] lines = this.outputBuffer.toString().split("\n", -1);

                for(String line : lines) {
                    if(line.startsWith(DEBUG_PORT_PREFIX)) {
                        // The last line may still be incomplete unless it ends with "\r"
                        if(line == lines[lines.length - 1] && !line.endsWith("\r")) {
                            return data;
                        }
                        // trim() drops a trailing "\r". A value that is not an integer is swallowed
                        // below, and the line is parsed again with the next chunk.
                        this.setDebugPort(Integer.parseInt(line.substring(DEBUG_PORT_PREFIX.length()).trim()));
                        this.outputBuffer = null;
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        return data;
    }

    public abstract void setDebugPort(int port);
}

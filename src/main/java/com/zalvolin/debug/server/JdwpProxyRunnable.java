/*
 * Runs the JDWP analyzer proxy, which is given the analyzer port and the JDWP server address as
 * host:port. All the work happens in the JDWPProxy construction; an IOException from it is printed
 * to standard error and ends run.
 */
package com.zalvolin.debug.server;

import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.JDWPProxy;

import java.io.IOException;

final class JdwpProxyRunnable implements Runnable {
    private int analyzerPort;
    private String jdwpServerHost;
    private int jdwpServerPort;

    JdwpProxyRunnable(int analyzerPort, String jdwpServerHost, int jdwpServerPort) {
        this.analyzerPort = analyzerPort;
        this.jdwpServerHost = jdwpServerHost;
        this.jdwpServerPort = jdwpServerPort;
    }

    @Override
    public final void run() {
        try {
            new JDWPProxy(this.analyzerPort, this.jdwpServerHost + ":" + this.jdwpServerPort, 0, 0, null);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}

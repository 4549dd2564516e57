package com.zalvolin.debug.server;

import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.JDWPProxy;

import java.io.IOException;

final class JdwpProxyRunnable implements Runnable {
    private int jdwpPort;
    private String host;
    private int proxyPort;

    JdwpProxyRunnable(int jdwpPort, String host, int proxyPort) {
        this.jdwpPort = jdwpPort;
        this.host = host;
        this.proxyPort = proxyPort;
    }

    @Override
    public final void run() {
        try {
            // The JDWPProxy constructor does the proxying, so this thread lives only as long as
            // that call.
            new JDWPProxy(this.jdwpPort, this.host + ":" + this.proxyPort, 0, 0, null);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}

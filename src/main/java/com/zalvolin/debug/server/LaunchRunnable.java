/*
 * Body of the debug thread started in afterLaunch. It takes the device path when the target is an
 * iOS target with a device architecture, otherwise the host path. Any throwable, including
 * timeouts and interrupt-driven failures, is logged at debug level and ends the thread there, so
 * it never reaches the launching code.
 */
package com.zalvolin.debug.server;

import org.robovm.compiler.config.Config;
import org.robovm.compiler.target.LaunchParameters;
import org.robovm.compiler.target.Target;
import org.robovm.compiler.target.ios.IOSTarget;

final class LaunchRunnable implements Runnable {
    private Config config;
    private LaunchParameters launchParameters;
    private DebugLaunchPlugin plugin;

    LaunchRunnable(DebugLaunchPlugin plugin, Config config, LaunchParameters launchParameters) {
        this.plugin = plugin;
        this.config = config;
        this.launchParameters = launchParameters;
    }

    @Override
    public final void run() {
        Target target = this.config.getTarget();

        try {
            if(target instanceof IOSTarget && IOSTarget.isDeviceArch(this.config.getArch())) {
                this.plugin.waitForDeviceAndRun(this.config);
            } else {
                this.plugin.runOnHost(this.config);
            }
        } catch (Throwable t) {
            Log.debugException("DebugLaunchPlugin", t);
        }

    }
}

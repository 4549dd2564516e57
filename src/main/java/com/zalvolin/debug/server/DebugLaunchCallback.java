/*
 * Passes the device launcher's callbacks on to DebugLaunchPlugin by writing the launch info and
 * the parsed debug port into its volatile fields, which waitForDeviceAndRun polls.
 */
package com.zalvolin.debug.server;

import org.robovm.libimobiledevice.util.AppLauncherCallback;

final class DebugLaunchCallback extends DebugPortFilter {
    private DebugLaunchPlugin plugin;

    DebugLaunchCallback(DebugLaunchPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void setAppLaunchInfo(AppLauncherCallback.AppLauncherInfo appLaunchInfo) {
        this.plugin.appLaunchInfo = appLaunchInfo;
    }

    @Override
    public final void setDebugPort(int debugPort) {
        this.plugin.debugPort = debugPort;
    }
}

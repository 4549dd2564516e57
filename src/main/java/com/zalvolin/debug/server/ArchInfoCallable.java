package com.zalvolin.debug.server;

import com.zalvolin.debug.server.info.ArchInfo;

import java.io.File;
import java.util.concurrent.Callable;

import org.robovm.compiler.config.Config;

/**
 * Builds ArchInfo from the configured arch and the executable's path. It runs on the executor, and
 * the debug thread gets the result through archInfoFuture.get().
 */
final class ArchInfoCallable implements Callable<ArchInfo> {
    private Config config;
    private File file;
    private DebugLaunchPlugin plugin;

    ArchInfoCallable(DebugLaunchPlugin plugin, Config config, File file) {
        this.config = config;
        this.file = file;
    }

    private ArchInfo buildInfo() {
        ArchInfo archInfo = new ArchInfo(this.config.getArch(), this.file.getAbsolutePath());
        return archInfo;
    }

    @Override
    public final ArchInfo call() {
        ArchInfo archInfo = new ArchInfo(this.config.getArch(), this.file.getAbsolutePath());
        return archInfo;
    }
}

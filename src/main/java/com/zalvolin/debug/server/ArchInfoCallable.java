/*
 * Supplies an ArchInfo that pairs the configured architecture with the executable's absolute path,
 * so DebugLaunchPlugin can compute it on its executor while launch goes on.
 */
package com.zalvolin.debug.server;

import com.zalvolin.debug.server.info.ArchInfo;

import java.io.File;
import java.util.concurrent.Callable;

import org.robovm.compiler.config.Config;

final class ArchInfoCallable implements Callable<ArchInfo> {
    private Config config;
    private File file;

    ArchInfoCallable(Config config, File file) {
        this.config = config;
        this.file = file;
    }

    @Override
    public final ArchInfo call() {
        return new ArchInfo(this.config.getArch(), this.file.getAbsolutePath());
    }
}

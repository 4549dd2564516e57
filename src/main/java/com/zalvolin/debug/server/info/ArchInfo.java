package com.zalvolin.debug.server.info;

import org.robovm.compiler.config.Arch;

/**
 * The architecture that the app's executable was built for.
 */
public final class ArchInfo {
    private final Arch arch;
    private final String path;

    /**
     * Both values are kept as given; null is not rejected.
     */
    public ArchInfo(Arch arch, String path) {
        this.arch = arch;
        this.path = path;
    }
}

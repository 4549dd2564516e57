package com.zalvolin.debug.compiler;

import org.robovm.compiler.config.Config;

/**
 * The compiler's configuration of the app under debug, as a debug session is given it.
 */
public final class CompilerContext {
    private final Config config;

    public CompilerContext(Config config) {
        // Kept as given; nothing here builds or checks it.
        this.config = config;
    }
}

/*
 * Default logger for Log: it writes each message to standard error with a level prefix.
 */
package com.zalvolin.debug.server;

import org.robovm.compiler.log.Logger;

final class ConsoleLogger implements Logger {
    @Override
    public final void warn(String format, Object ... args) {
        // The prefix is joined to the format string itself, so arguments are still substituted by
        // format; println is needed because format adds no line end.
        System.err.format("WARN: " + format, args);
        System.err.println();
    }

    @Override
    public final void info(String format, Object ... args) {
        System.err.format("INFO: " + format, args);
        System.err.println();
    }

    @Override
    public final void error(String format, Object ... args) {
        System.err.format("ERROR: " + format, args);
        System.err.println();
    }

    @Override
    public final void debug(String format, Object ... args) {
        System.err.format("DEBUG: " + format, args);
        System.err.println();
    }
}

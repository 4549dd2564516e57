/*
 * Static logging front end for the debug server: each message goes to the current Logger's debug
 * method with a tag in front. It starts on console output, and setLogger swaps in another logger,
 * as beforeLaunch does. Both setLogger and write lock the class, so a swap cannot happen in the
 * middle of a write.
 */
package com.zalvolin.debug.server;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.robovm.compiler.log.Logger;

public final class Log {
    private static Logger logger = new ConsoleLogger();

    public static synchronized void setLogger(Logger logger) {
        Log.logger = logger;
    }

    public static void debugFormat(String tag, String msg, Object ... args) {
        write(tag + " - " + String.format(msg, args));
    }

    /**
     * Sends the whole stack trace as one message, with its trailing line break trimmed.
     */
    public static void debugException(String tag, Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        write(tag + " - " + sw.toString().trim());
    }

    private static synchronized void write(String msg) {
        logger.debug(msg);
    }
}

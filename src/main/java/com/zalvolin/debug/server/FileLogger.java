/*
 * Logger that writes timestamped lines to one file and can echo them to standard output. The four
 * levels share the log method and add no level marker. The writer is flushed after each line, so
 * the file can be read while the debugger runs. I/O errors are dropped, so a failing file does not
 * stop the log call.
 */
package com.zalvolin.debug.server;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.robovm.compiler.log.Logger;

final class FileLogger implements Logger {
    private FileWriter writer;
    private File file;
    /**
     * When true, each line is also printed to standard output, even if the file could not be
     * opened.
     */
    private boolean echoToConsole;

    FileLogger(File file, boolean echoToConsole) {
        this.file = file;
        this.echoToConsole = echoToConsole;
        this.writer = null;
    }

    private void log(String format, Object ... args) {
        // The file is opened on the first write, replacing any file already there. If opening
        // fails, writer stays null and the line is only echoed, if at all.
        if(this.writer == null) {
            try {
                this.writer = new FileWriter(this.file);
            } catch (IOException e) {
            }
        }

        StringBuilder sb = new StringBuilder();
        // Every line starts with a bracketed timestamp down to milliseconds; kk is the 1–24 hour
        // field, so midnight shows as 24.
        sb.append((new SimpleDateFormat("'['yyyy'-'MM'-'dd' 'kk':'mm':'ss':'SSS'] '")).format(new Date()));
        sb.append(String.format(format, args));

        if(this.writer != null) {
            try {
                this.writer.write(sb.toString());
                this.writer.write("\n");
                // Flushing after each line keeps the file current without a close call.
                this.writer.flush();
            } catch (IOException e) {
            }
        }

        if(this.echoToConsole) {
            System.out.println(sb.toString());
        }

    }

    @Override
    public final void debug(String format, Object ... args) {
        this.log(format, args);
    }

    @Override
    public final void info(String format, Object ... args) {
        this.log(format, args);
    }

    @Override
    public final void warn(String format, Object ... args) {
        this.log(format, args);
    }

    @Override
    public final void error(String format, Object ... args) {
        this.log(format, args);
    }
}

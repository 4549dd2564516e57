/*
 * Builds a FileInfo for the executable on an executor thread, with 0 as the first value and the
 * absolute path as the second.
 */
package com.zalvolin.debug.server;

import com.zalvolin.debug.server.info.FileInfo;

import java.io.File;
import java.util.concurrent.Callable;

final class FileInfoCallable implements Callable<FileInfo> {
    private File file;

    FileInfoCallable(File file) {
        this.file = file;
    }

    @Override
    public final FileInfo call() {
        return new FileInfo(0L, this.file.getAbsolutePath());
    }
}

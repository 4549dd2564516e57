package com.zalvolin.debug.server.info;

/**
 * The app's executable file, as a debug session is given it.
 */
public final class FileInfo {
    private final long id;
    private final String path;

    /**
     * Both values are kept as given; null is not rejected.
     */
    public FileInfo(long id, String path) {
        this.id = id;
        this.path = path;
    }
}

/*
 * Unchecked exception the debug plugin throws for setup and connection failures such as a busy
 * port or a timeout.
 */
package com.zalvolin.debug.server;

public class DebuggerException extends RuntimeException {
    public DebuggerException() {
    }

    public DebuggerException(String message, Throwable cause) {
        super(message, cause);
    }

    public DebuggerException(String message) {
        super(message);
    }

    public DebuggerException(Throwable cause) {
        super(cause);
    }
}

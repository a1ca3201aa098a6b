/*
 * Checked exception with an optional cause. NativeLogBridge.read throws it when the bridge stops
 * or is interrupted with nothing queued.
 */
package com.tibco.ep.dtm.logging;

/**
 * A failure of the logging machinery; the native log bridge throws it once stopped.
 */
public class LoggingException extends Exception {

    private static final long serialVersionUID = 1L;

    public LoggingException(String message) {
        super(message);
    }

    public LoggingException(String message, Throwable cause) {
        super(message, cause);
    }
}

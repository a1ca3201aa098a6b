/*
 * Keeps at most one NativeEventLogger. start stops any previous logger, builds a fresh bridge and
 * logger over Logback's context, and returns the bridge for the native side.
 */
package com.tibco.ep.dtm.logging;

import ch.qos.logback.classic.LoggerContext;

import org.slf4j.LoggerFactory;

/**
 * Starts the native event logger when the engine starts, a new one each start, and stops it at
 * engine stop.
 */
public final class NativeLogging {

    private static NativeEventLogger eventLogger;

    private NativeLogging() {
    }

    /**
     * @return the bridge that the native runtime posts its events to
     */
    public static synchronized NativeLogBridge start() throws LoggingException {
        stop();
        NativeLogBridge bridge = new NativeLogBridge();
        // The cast needs SLF4J bound to Logback; another binding throws ClassCastException.
        eventLogger = new NativeEventLogger((LoggerContext) LoggerFactory.getILoggerFactory(), bridge);
        eventLogger.init();
        return bridge;
    }

    public static synchronized void stop() {
        if (eventLogger != null) {
            eventLogger.deinit();
            // Cleared so that a repeated stop does nothing.
            eventLogger = null;
        }
    }
}

/*
 * Holds two loggers fixed to the Runtime and Audit categories, plus a helper that logs through any
 * logger passed in.
 */
package com.tibco.ep.dtm.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared logging calls.
 */
public final class LoggingHelpers {

    private static final Logger INTERNAL_LOGGER = LoggerFactory.getLogger(LoggingCategories.DTM.Runtime.toString());

    private static final Logger AUDIT_LOGGER = LoggerFactory.getLogger(LoggingCategories.DTM.Audit.toString());

    private LoggingHelpers() {
    }

    /**
     * Logs a failure inside the runtime's own code.
     */
    public static void internalError(Throwable t) {
        // The message includes t's toString, so the class and message appear even where the stack
        // is not shown.
        INTERNAL_LOGGER.error("Internal error: " + t, t);
    }

    /**
     * Logs an audit record.
     */
    public static void audit(String message) {
        AUDIT_LOGGER.info(message);
    }

    /**
     * Logs an error with its message and stack.
     */
    public static void error(Logger logger, Throwable t) {
        // Falls back to toString when the message is null, so exceptions without a message still
        // produce a readable line.
        logger.error(t.getMessage() != null ? t.getMessage() : t.toString(), t);
    }
}

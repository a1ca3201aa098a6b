/*
 * Its public static fields start null. The static initializer fills them from
 * LoggingMessageBundle.properties when the class is first initialized.
 */
package com.tibco.ep.dtm.logging;

/**
 * Messages of the logging package.
 */
public class LoggingMessageBundle extends MessageBundle {

    public static String SB_DUPLICATE_FILTER_INVALID_COUNT;
    public static String SB_DUPLICATE_FILTER_SUPPRESSED_MESSAGES;
    public static String LOGGING_UNKNOWN;
    public static String LOGGING_NULL_VALUE;
    public static String NATIVE_EVENT_LOGGER_INVALID_FIELD_NAME;

    static {
        initializeMessages(LoggingMessageBundle.class);
    }
}

package com.tibco.ep.dtm.logging;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import java.lang.management.ManagementFactory;

/**
 * Implements processID conversion.
 * 
 * Events that carry their own process id report it; all others get the process id of the JVM
 * hosting this class.
 */
public class ProcessConverter extends ClassicConverter {

    /** The conversion word. */
    static final String CONVERSION_WORD = "process";

    /** The process id. */
    static final String PROCESS_ID;

    static {
        // Computed once at class load and reused for every event.
        PROCESS_ID = getProcessID();
    }

    @Override
    public String convert(ILoggingEvent event) {
        if (event instanceof SBLoggingEvent) {
            String processID = ((SBLoggingEvent) event).getProcessID();
            // fall back to this JVM's process id if the event has none
            return (processID != null) ? processID : PROCESS_ID;
        }
        return PROCESS_ID;
    }

    /**
     * Gets the process id.
     *
     * @return the process id
     */
    private static String getProcessID() {
        String processDesc = ManagementFactory.getRuntimeMXBean().getName();
        // the runtime name is expected to be <pid>@host
        int idx = processDesc.indexOf('@');
        if (idx == -1)
            return "[" + LoggingMessageBundle.LOGGING_UNKNOWN + ']';
        // For example, "12345@node1" yields "12345".
        return processDesc.substring(0, idx);
    }
}

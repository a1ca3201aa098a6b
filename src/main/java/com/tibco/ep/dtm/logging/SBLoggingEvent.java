/*
 * A Logback event built from native values rather than the calling thread: the thread name is the
 * numeric native thread id, and the time is the native time stamp.
 */
package com.tibco.ep.dtm.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.LoggingEvent;

import java.time.Instant;

/**
 * A Logback event for a native event, carrying the native process id, thread id and time stamp.
 */
public class SBLoggingEvent extends LoggingEvent {

    private final String processID;

    public SBLoggingEvent(String fqcn, Logger logger, Level level, String processID, long threadID,
            long timeStampMilliseconds, int microsecondOffset, String message, Object[] messageArgs) {
        // No throwable is passed, since native events carry only a message and arguments.
        super(fqcn, logger, level, message, null, messageArgs);
        this.processID = processID;
        setThreadName(Long.toString(threadID));
        // For example, 1000 ms with offset 250 gives 1.000250 s after the epoch. The offset is
        // multiplied in long arithmetic to get nanoseconds.
        setInstant(Instant.ofEpochMilli(timeStampMilliseconds).plusNanos(microsecondOffset * 1000L));
    }

    public String getProcessID() {
        return processID;
    }
}

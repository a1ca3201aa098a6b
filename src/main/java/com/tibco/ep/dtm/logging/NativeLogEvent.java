/*
 * Immutable carrier for one native event as posted to NativeLogBridge. The bridge filters on
 * categoryCode and level; the other fields carry the text and the process, thread and time of
 * origin. The argument array is stored and returned as given, not copied, so changing it after
 * posting changes the event.
 */
package com.tibco.ep.dtm.logging;

/**
 * One event logged by the native runtime: its category code (a single bit), its native level (1
 * debug to 4 error), and either a message with arguments or the name of a message bundle field.
 */
public class NativeLogEvent {

    private final int categoryCode;
    private final int level;
    private final String message;
    /**
     * The name of a message bundle field; this class does not check whether message or this is
     * set.
     */
    private final String messageFieldName;
    private final Object[] messageArgs;
    private final String processID;
    private final long threadID;
    /**
     * Milliseconds since the epoch; microsecondOffset adds finer time within that millisecond.
     * SBLoggingEvent combines the two into one Instant.
     */
    private final long timeStampMilliseconds;
    private final int microsecondOffset;

    public NativeLogEvent(int categoryCode, int level, String message, String messageFieldName, Object[] messageArgs,
            String processID, long threadID, long timeStampMilliseconds, int microsecondOffset) {
        this.categoryCode = categoryCode;
        this.level = level;
        this.message = message;
        this.messageFieldName = messageFieldName;
        this.messageArgs = messageArgs;
        this.processID = processID;
        this.threadID = threadID;
        this.timeStampMilliseconds = timeStampMilliseconds;
        this.microsecondOffset = microsecondOffset;
    }

    public int getCategoryCode() {
        return categoryCode;
    }

    public int getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageFieldName() {
        return messageFieldName;
    }

    public Object[] getMessageArgs() {
        return messageArgs;
    }

    public String getProcessID() {
        return processID;
    }

    public long getThreadID() {
        return threadID;
    }

    public long getTimeStampMilliseconds() {
        return timeStampMilliseconds;
    }

    public int getMicrosecondOffset() {
        return microsecondOffset;
    }
}

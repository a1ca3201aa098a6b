package com.tibco.ep.dtm.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.turbo.TurboFilter;
import ch.qos.logback.core.spi.FilterReply;

import java.text.MessageFormat;

import org.slf4j.Marker;
import org.slf4j.helpers.MessageFormatter;

/**
 * Prevents extraneous duplicate messages from being printed out.  Once a message has been
 * repeated more than the allowed number of times, further repetitions are denied; when a
 * different message arrives, the number of suppressed repetitions is logged.
 */
public class SBDuplicateMessageFilter extends TurboFilter {

    /** Minimum allowed duplicate messages. */
    private static final int MIN_ALLOWED_REPETITIONS = 3;

    /** Default duplicate messages allowed. */
    private static final int DEFAULT_ALLOWED_REPETITIONS = 5;

    // the following three values give the identity of the current repeating message
    private String currentMessage;
    private Level currentLevel;
    private Logger currentLogger;

    /** If we encounter an identical message, we increment this count. */
    private int currentRepetitionCount;

    /**
     * Values below MIN_ALLOWED_REPETITIONS are refused by the setter, which keeps this value.
     */
    private int allowedRepetitions = DEFAULT_ALLOWED_REPETITIONS;

    /**
     * Get the allowed number of repeating Log messages before message filtering is engaged.
     * @return allowedRepetitions
     */
    public int getAllowedRepetitions() {
        return allowedRepetitions;
    }


    /**
     * Set the allowed number of repeating Log messages before message filtering is engaged. Must be at least 3 or
     * ignored.
     * 
     * @param allowedRepetitions
     */
    public void setAllowedRepetitions(int allowedRepetitions) {
        // The current value is kept and a warning is issued.
        if (allowedRepetitions < MIN_ALLOWED_REPETITIONS) {
            addWarn(MessageFormat
                    .format(LoggingMessageBundle.SB_DUPLICATE_FILTER_INVALID_COUNT,
                            Integer.valueOf(allowedRepetitions),
                            Integer.valueOf(MIN_ALLOWED_REPETITIONS),
                            Integer.valueOf(this.allowedRepetitions)));
        } else {
            this.allowedRepetitions = allowedRepetitions;
        }
    }

    /* (non-Javadoc)
     * @see ch.qos.logback.classic.turbo.TurboFilter#decide(org.slf4j.Marker, ch.qos.logback.classic.Logger, ch.qos.logback.classic.Level, java.lang.String, java.lang.Object[], java.lang.Throwable)
     */
    @Override
    public FilterReply decide(Marker marker, Logger logger, Level level, String format,
            Object[] params, Throwable t) {

        // if logger can't log message, neither will we log message, so we ignore this case

        if (format == null || logger.getEffectiveLevel().toInt() > level.levelInt) {
            // These calls leave the tracking state untouched, so they neither count as repeats nor
            // end a run.
            return FilterReply.NEUTRAL;
        }

        // neutral means that we can't say whether or not we will allow the message through

        synchronized (this) {

            // is this a repetition of the current message?

            String message = MessageFormatter.arrayFormat(format, params).getMessage();
            if (message.equals(currentMessage)) {

                // Both sides are formatted text. With 5 allowed, the first occurrence sets the
                // count to 0 and repeats 1 to 5 pass. The 6th repeat, which is the 7th occurrence,
                // and every later one are denied, hence allowedRepetitions + 1 in the report.
                if (++currentRepetitionCount > allowedRepetitions) {
                    return FilterReply.DENY;
                }

            } else {

                // the message has changed; report any suppressed repetitions and reset

                if (currentRepetitionCount > allowedRepetitions) {

                    // For example, with 5 allowed and a count of 8, repeats 6 to 8 were denied, so
                    // 3 are reported.
                    int suppressCount = currentRepetitionCount - allowedRepetitions;

                    // When this filter is installed on the logger's context, the report below
                    // re-enters decide on this thread (the lock is reentrant) and overwrites the
                    // current fields. That is why they are copied first.
                    Logger savedLogger = currentLogger;
                    Level savedLevel = currentLevel;
                    String savedMessage = currentMessage;

                    // Zeroed before reporting, so the re-entrant call sees no suppressed run and
                    // does not report again.
                    currentRepetitionCount = 0;

                    // Only these five levels produce a report. The report itself still passes
                    // through the logger's level check and the turbo filters.
                    if (savedLevel.equals(Level.ERROR)) {
                        savedLogger.error(MessageFormat.format(
                                LoggingMessageBundle.SB_DUPLICATE_FILTER_SUPPRESSED_MESSAGES,
                                Integer.valueOf(suppressCount),
                                Integer.valueOf(allowedRepetitions + 1), savedMessage));
                    } else if (savedLevel.equals(Level.WARN)) {
                        savedLogger.warn(MessageFormat.format(
                                LoggingMessageBundle.SB_DUPLICATE_FILTER_SUPPRESSED_MESSAGES,
                                Integer.valueOf(suppressCount),
                                Integer.valueOf(allowedRepetitions + 1), savedMessage));
                    } else if (savedLevel.equals(Level.INFO)) {
                        savedLogger.info(MessageFormat.format(
                                LoggingMessageBundle.SB_DUPLICATE_FILTER_SUPPRESSED_MESSAGES,
                                Integer.valueOf(suppressCount),
                                Integer.valueOf(allowedRepetitions + 1), savedMessage));
                    } else if (savedLevel.equals(Level.DEBUG)) {
                        savedLogger.debug(MessageFormat.format(
                                LoggingMessageBundle.SB_DUPLICATE_FILTER_SUPPRESSED_MESSAGES,
                                Integer.valueOf(suppressCount),
                                Integer.valueOf(allowedRepetitions + 1), savedMessage));
                    } else if (savedLevel.equals(Level.TRACE)) {
                        savedLogger.trace(MessageFormat.format(
                                LoggingMessageBundle.SB_DUPLICATE_FILTER_SUPPRESSED_MESSAGES,
                                Integer.valueOf(suppressCount),
                                Integer.valueOf(allowedRepetitions + 1), savedMessage));
                    }
                }

                // Also runs after a report, replacing the values stored by the report's own pass
                // through decide.
                currentRepetitionCount = 0;
                // The message is stored after its parameters are applied.
                currentMessage = message;
                currentLevel = level;
                currentLogger = logger;
            }

            return FilterReply.NEUTRAL;
        }
    }
}

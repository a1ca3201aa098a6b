/*
 * Checks that the Windows event log appender, when started on a host that is not Windows, stays
 * stopped and leaves an ERROR status naming the appender and its class.
 */
package com.tibco.ep.dtm.logappenders.windowseventlogger;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.status.Status;
import org.junit.jupiter.api.Test;

class WindowsEventLoggerAppenderTest {

    @Test
    void refusesToStartOffWindows() {
        LoggerContext context = new LoggerContext();
        WindowsEventLoggerAppender appender = new WindowsEventLoggerAppender();
        appender.setContext(context);
        appender.setName("EVENTLOG");
        appender.start();
        assertFalse(appender.isStarted());
        // The expected text includes the name set above, so renaming the appender here means
        // changing this message too.
        assertTrue(context.getStatusManager().getCopyOfStatusList().stream().anyMatch(s -> s.getLevel() == Status.ERROR
            && s.getMessage().equals("Appender EVENTLOG (" + WindowsEventLoggerAppender.class.getName() + ") runs only on Windows")));
    }
}

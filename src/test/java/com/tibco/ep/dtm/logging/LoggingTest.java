/*
 * Exercises the logging pieces against a fresh LoggerContext whose root logger, at INFO, feeds an
 * in-memory ListAppender. One test drives the duplicate-message turbo filter and another checks
 * its minimum-repetitions guard. The third posts native events through a NativeLogBridge into a
 * NativeEventLogger and checks which category loggers receive them, polling the appender before
 * asserting. Each test gets a new context from setUp, so filters, levels and status messages don't
 * carry over between tests.
 */
package com.tibco.ep.dtm.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.classic.turbo.TurboFilter;
import ch.qos.logback.core.read.ListAppender;
import ch.qos.logback.core.spi.FilterReply;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.Marker;

class LoggingTest {

    /**
     * Public and static so that a native event can name it as a message key, given as class name
     * plus field name; the third test sets it before posting that event.
     */
    public static String TEST_MESSAGE;

    private LoggerContext context;
    private ListAppender<ILoggingEvent> appender;

    @BeforeEach
    void setUp() {
        // A new context per test keeps turbo filters and status messages from earlier tests out of
        // the assertions.
        context = new LoggerContext();
        appender = new ListAppender<>();
        appender.setContext(context);
        appender.start();
        Logger root = context.getLogger(Logger.ROOT_LOGGER_NAME);
        root.setLevel(Level.INFO);
        root.addAppender(appender);
    }

    /**
     * Formatted text of every captured event in arrival order; it is used for assertions and as
     * the failure message.
     */
    private List<String> messages() {
        return appender.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
    }

    @Test
    void duplicateFilterSuppressesRepeatsAndReportsThem() {
        SBDuplicateMessageFilter filter = new SBDuplicateMessageFilter();
        filter.setContext(context);
        filter.setAllowedRepetitions(3);
        filter.start();
        context.addTurboFilter(filter);
        Logger logger = context.getLogger("test");

        // With three allowed repetitions, the ten identical calls let the first four through (the
        // original plus three repeats) and hold back six. The B message then flushes a summary of
        // those six before itself, giving 4 + 1 + 1 = 6 events, with the summary at index 4.
        for (int i = 0; i < 10; i++) {
            logger.info("disk {} full", "A");
        }
        logger.info("disk {} full", "B");

        List<String> messages = messages();
        assertEquals(6, messages.size(), messages.toString());
        assertEquals("Suppressed 6 repetitions of a message logged 4 times: disk A full", messages.get(4));
        assertEquals("disk B full", messages.get(5));
    }

    @Test
    void duplicateFilterRefusesCountBelowThree() {
        SBDuplicateMessageFilter filter = new SBDuplicateMessageFilter();
        filter.setContext(context);
        filter.setAllowedRepetitions(2);
        // A count of 2 is rejected: the getter still returns 5, which the status message names as
        // the value kept.
        assertEquals(5, filter.getAllowedRepetitions());
        assertTrue(context.getStatusManager().getCopyOfStatusList().stream()
            .anyMatch(s -> s.getMessage().equals("Allowed repetitions 2 is below the minimum of 3; keeping 5")));
    }

    @Test
    void nativeEventsReachTheirCategoryLoggerAndLevelsReachTheBridge() throws Exception {
        TEST_MESSAGE = "engine {0} is {1}";
        // Setting this category to WARN lets the test see the bridge refuse an INFO event before
        // the level is lowered again further down.
        context.getLogger(LoggingCategories.DTM.CommunicationDiscovery.toString()).setLevel(Level.WARN);
        NativeLogBridge bridge = new NativeLogBridge();
        NativeEventLogger eventLogger = new NativeEventLogger(context, bridge);
        eventLogger.init();
        try {
            // post returns true when the event is taken. This one carries an inline format with
            // one argument and is expected to reach the engine logger as "plain text".
            assertTrue(bridge.post(new NativeLogEvent(65536, 2, "plain {}", null, new Object[] { "text" }, "77", 5, 1000, 0)));
            // This event has no inline format but a key naming TEST_MESSAGE; its two arguments
            // fill {0} and {1}, giving "engine E1 is up" at ERROR on the deadlock logger.
            assertTrue(bridge.post(new NativeLogEvent(8388608, 4, null, LoggingTest.class.getName() + ".TEST_MESSAGE",
                new Object[] { "E1", "up" }, "77", 5, 1000, 0)));
            // the discovery category is at WARN, so the bridge keeps its INFO event back
            assertFalse(bridge.post(new NativeLogEvent(524288, 2, "hidden", null, null, "77", 5, 1000, 0)));
            // Back at INFO, the same kind of event is accepted and becomes the third captured
            // event.
            context.getLogger(LoggingCategories.DTM.CommunicationDiscovery.toString()).setLevel(Level.INFO);
            assertTrue(bridge.post(new NativeLogEvent(524288, 2, "shown", null, null, "77", 5, 1000, 0)));
            // a turbo filter's ACCEPT writes a DEBUG event to the INFO runtime logger
            context.addTurboFilter(new TurboFilter() {
                @Override
                public FilterReply decide(Marker marker, Logger logger, Level level, String format, Object[] params, Throwable t) {
                    return "forced".equals(format) ? FilterReply.ACCEPT : FilterReply.NEUTRAL;
                }
            });
            assertTrue(bridge.post(new NativeLogEvent(3, 1, "forced", null, null, "77", 5, 1000, 0)));

            // The four accepted events may arrive after post returns, so this waits up to five
            // seconds for them. The loop ends early once all four are in, and the size assertion
            // below reports a shortfall.
            long end = System.currentTimeMillis() + 5000;
            while (appender.list.size() < 4 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
        } finally {
            // deinit runs even when an assertion above fails.
            eventLogger.deinit();
        }
        List<ILoggingEvent> events = appender.list;
        assertEquals(4, events.size(), messages().toString());
        assertEquals("com.tibco.ep.dtm.engine", events.get(0).getLoggerName());
        assertEquals("plain text", events.get(0).getFormattedMessage());
        assertEquals("com.tibco.ep.dtm.deadlock", events.get(1).getLoggerName());
        assertEquals(Level.ERROR, events.get(1).getLevel());
        assertEquals("engine E1 is up", events.get(1).getFormattedMessage());
        assertEquals("com.tibco.ep.dtm.communication.discovery", events.get(2).getLoggerName());
        assertEquals("forced", events.get(3).getFormattedMessage());

        // ProcessConverter prints the process id carried by a native event ("77"), and for an
        // ordinary logback event falls back to this JVM's own pid.
        ProcessConverter converter = new ProcessConverter();
        assertEquals("77", converter.convert(events.get(0)));
        assertEquals(Long.toString(ProcessHandle.current().pid()),
            converter.convert(new LoggingEvent("x", context.getLogger("x"), Level.INFO, "m", null, null)));
    }
}

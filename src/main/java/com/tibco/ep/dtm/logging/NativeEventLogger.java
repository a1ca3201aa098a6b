/*
 * Relays log events produced by native code into Logback and keeps the native side's per-category
 * levels in step with Logback's. init maps each native category code to a Logback logger, pushes
 * every category's current effective level to the bridge, starts the bridge and then a daemon
 * reader thread. run drains batches from the bridge, checks each event against the context's turbo
 * filters and the logger's effective level, and hands accepted events to that logger's appenders.
 * A context listener sends later Logback level changes back to the bridge until deinit removes it,
 * stops the bridge and waits for the reader to end. The category map is filled before any thread
 * starts and is only read afterwards.
 */
package com.tibco.ep.dtm.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.LoggerContextListener;
import ch.qos.logback.core.spi.FilterReply;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runnable only so that run can serve as the reader thread's body; construct it, call init once,
 * and call deinit to shut down.
 */
public class NativeEventLogger implements Runnable {

    /**
     * Names the internal debug logger and is passed as the caller class of each relayed event.
     */
    private static final String FQCN = NativeEventLogger.class.getName();

    private static final String READER_THREAD_NAME = "native log bridge reader";

    private final LoggerContext logbackContext;

    private final NativeLogBridge nativeLogBridge;

    private final Thread readerThread;

    private final LevelChangeListener levelChangeListener = new LevelChangeListener();

    /**
     * Keyed by single-bit category codes from 1 to 67108864; several codes resolve to the same
     * Runtime logger, since Logback returns one logger instance per name.
     */
    private final Map<Integer, Logger> nativeLoggerMap = new HashMap<Integer, Logger>();

    private Logger debugLogger;

    private Logger defaultNativeLogger;

    /**
     * Set only after init completes, so deinit does nothing for an instance whose init never
     * finished or was never called.
     */
    private boolean initialized;

    // -------------------------------------------------------------------------

    NativeEventLogger(LoggerContext logbackContext, NativeLogBridge nativeLogBridge) {

        // Checked only when assertions are enabled; with them off, a null argument surfaces later
        // in init.
        assert logbackContext != null : MessageFormat.format(
                LoggingMessageBundle.LOGGING_NULL_VALUE, "logbackContext");
        assert nativeLogBridge != null : MessageFormat.format(
                LoggingMessageBundle.LOGGING_NULL_VALUE, "nativeLogBridge");

        this.logbackContext = logbackContext;
        this.nativeLogBridge = nativeLogBridge;
        // Created here but started in init; a Java thread can be started only once, so one
        // instance supports a single successful init.
        this.readerThread = new Thread(this, READER_THREAD_NAME);
    }

    // -------------------------------------------------------------------------

    void init() throws LoggingException {

        // map each native category code (a single bit) to its Logback logger

        debugLogger = logbackContext.getLogger(FQCN);
        // The Runtime logger, used for codes 8, 128, 4194304 and 33554432 and for any code absent
        // from the map.
        defaultNativeLogger = logbackContext.getLogger(LoggingCategories.DTM.Runtime.toString());

        //@formatter:off
        nativeLoggerMap.put(1, logbackContext.getLogger(LoggingCategories.DTM.Runtime.toString()));
        nativeLoggerMap.put(2, logbackContext.getLogger(LoggingCategories.DTM.CommunicationEngine.toString()));
        nativeLoggerMap.put(4, logbackContext.getLogger(LoggingCategories.DTM.Runtime.toString()));
        nativeLoggerMap.put(8, defaultNativeLogger);
        nativeLoggerMap.put(16, logbackContext.getLogger(LoggingCategories.DTM.Runtime.toString()));
        nativeLoggerMap.put(32, logbackContext.getLogger(LoggingCategories.DTM.Deploy.toString()));
        nativeLoggerMap.put(64, logbackContext.getLogger(LoggingCategories.DTM.Runtime.toString()));
        nativeLoggerMap.put(128, defaultNativeLogger);
        nativeLoggerMap.put(256, logbackContext.getLogger(LoggingCategories.DTM.HighAvailabilityDistribution.toString()));
        nativeLoggerMap.put(512, logbackContext.getLogger(LoggingCategories.DTM.Runtime.toString()));
        nativeLoggerMap.put(1024, logbackContext.getLogger(LoggingCategories.DTM.Runtime.toString()));
        nativeLoggerMap.put(2048, logbackContext.getLogger(LoggingCategories.DTM.JavaRuntime.toString()));
        nativeLoggerMap.put(4096, logbackContext.getLogger(LoggingCategories.DTM.Runtime.toString()));
        nativeLoggerMap.put(8192, logbackContext.getLogger(LoggingCategories.DTM.Debugger.toString()));
        nativeLoggerMap.put(16384, logbackContext.getLogger(LoggingCategories.DTM.JavaRuntime.toString()));
        nativeLoggerMap.put(32768, logbackContext.getLogger(LoggingCategories.DTM.Runtime.toString()));
        nativeLoggerMap.put(65536, logbackContext.getLogger(LoggingCategories.DTM.Engine.toString()));
        nativeLoggerMap.put(131072, logbackContext.getLogger(LoggingCategories.DTM.SharedMemory.toString()));
        nativeLoggerMap.put(262144, logbackContext.getLogger(LoggingCategories.DTM.Runtime.toString()));
        nativeLoggerMap.put(524288, logbackContext.getLogger(LoggingCategories.DTM.CommunicationDiscovery.toString()));
        nativeLoggerMap.put(1048576, logbackContext.getLogger(LoggingCategories.DTM.CommunicationDiscovery.toString()));
        nativeLoggerMap.put(2097152, logbackContext.getLogger(LoggingCategories.DTM.CommunicationDistribution.toString()));
        nativeLoggerMap.put(4194304, defaultNativeLogger);
        nativeLoggerMap.put(8388608, logbackContext.getLogger(LoggingCategories.DTM.Deadlock.toString()));
        nativeLoggerMap.put(16777216, logbackContext.getLogger(LoggingCategories.DTM.Security.toString()));
        nativeLoggerMap.put(33554432, defaultNativeLogger);
        nativeLoggerMap.put(67108864, logbackContext.getLogger(LoggingCategories.DTM.Audit.toString()));
        //@formatter:on

        // if level changes in the Logback context, propagate the changes to the native side

        logbackContext.addListener(levelChangeListener);

        try {
            debugLogger.debug("native logging is initializing");
            // Levels are pushed before the bridge starts so the native side holds Logback's levels
            // from its first event, and the reader starts last so it only reads from a started
            // bridge.
            initializeNativeLevels();
            nativeLogBridge.start();
            // A daemon thread does not keep the JVM alive if deinit is never called.
            readerThread.setDaemon(true);
            readerThread.start();
        } catch (RuntimeException e) {
            // a failed init leaves no listener registered and the bridge stopped
            logbackContext.removeListener(levelChangeListener);
            nativeLogBridge.stop();
            throw e;
        }
        debugLogger.debug("native logging has initialized");
        initialized = true;
    }

    // -------------------------------------------------------------------------

    void deinit() {

        if (initialized) {
            debugLogger.debug("native logging is deinitializing");
            // Removing the listener first stops level pushes to a bridge about to be stopped;
            // stopping the bridge, then interrupting and joining the reader, lets its loop end
            // before deinit returns.
            logbackContext.removeListener(levelChangeListener);
            nativeLogBridge.stop();
            readerThread.interrupt();
            try {
                readerThread.join();
            } catch (InterruptedException e) {
                // If this thread is interrupted while joining, the wait is abandoned, the reader
                // may still be running, and the instance is still marked uninitialized.
                debugLogger.trace(
                        MessageFormat
                                .format("native logging deinitialize interrupted waiting for {0} thread",
                                        readerThread.getName()), e);
            }
            debugLogger.debug("native logging has deinitialized");
            initialized = false;
        }
    }

    // -------------------------------------------------------------------------

    LoggerContext getLogbackContext() {
        return logbackContext;
    }

    // -------------------------------------------------------------------------

    @Override
    public void run() {

        debugLogger.debug("native log bridge reader thread is starting");

        try {

            // loop forever; a stop is signalled by an exception from the bridge

            while (true) {
                // Each batch is fully passed to logNativeEvent before eventsLogged acknowledges it
                // to the bridge.
                NativeLogEvent[] events = nativeLogBridge.read();
                for (NativeLogEvent event : events) {
                    logNativeEvent(event);
                }
                nativeLogBridge.eventsLogged();
            }

        } catch (LoggingException e) { // NOSONAR

            // LoggingException is the expected way the loop ends; any other failure is reported as
            // an internal error, and in both cases the thread exits.
            debugLogger.debug("native log bridge has stopped", e);

        } catch (Throwable t) { // NOSONAR

            // internal failure

            LoggingHelpers.internalError(t);

        } finally {
            debugLogger.debug("native log bridge reader thread has ended");
        }
    }

    // -------------------------------------------------------------------------

    private void logNativeEvent(NativeLogEvent nativeLogEvent) {

        // Lookup is by exact code, so zero or a code with more than one bit set, such as 3, falls
        // back to the default logger.
        Logger logger = nativeLoggerMap.get(Integer.valueOf(nativeLogEvent.getCategoryCode()));
        if (logger == null) {
            debugLogger.debug("unknown logger for native category code {}, using default logger",
                    Integer.valueOf(nativeLogEvent.getCategoryCode()));
            logger = defaultNativeLogger;
        }

        Level level = nativeLevelToLogbackLevel(nativeLogEvent.getLevel());

        // a message bundle field name, if given, is formatted here with the event's arguments

        String message;
        Object[] messageArgs;
        String fieldName = nativeLogEvent.getMessageFieldName();

        // With a field name, the text is formatted here and null arguments are passed on with it;
        // otherwise the raw text and its arguments go to the turbo filters and the event
        // unformatted.
        if (fieldName != null) {
            message = formatMessageBundleField(fieldName, nativeLogEvent.getMessageArgs());
            messageArgs = null;
        } else {
            message = nativeLogEvent.getMessage();
            messageArgs = nativeLogEvent.getMessageArgs();
        }

        // consult the Logback context turbo filters

        FilterReply answer = logbackContext.getTurboFilterList().getTurboFilterChainDecision(null,
                logger, level, message, messageArgs, null);

        // ACCEPT writes the event whatever its level; if the decision is indeterminate, allow
        // configuration to determine what is written to log destinations by accepting if the
        // effective level for the logger is <= the logging event's level (see Logger ->
        // callAppenders(...) method)

        if (answer == FilterReply.ACCEPT
                || (answer == FilterReply.NEUTRAL && logger.getEffectiveLevel().toInt() <= level.toInt())) {
            // DENY drops the event. Example: on NEUTRAL with an effective level of INFO (20000),
            // a WARN event (30000) is written and a DEBUG event (10000) is not.
            logger.callAppenders(new SBLoggingEvent(FQCN, logger, level, nativeLogEvent
                    .getProcessID(), nativeLogEvent.getThreadID(), nativeLogEvent
                    .getTimeStampMilliseconds(), nativeLogEvent.getMicrosecondOffset(), message,
                    messageArgs));
        }
    }

    // -------------------------------------------------------------------------

    private String formatMessageBundleField(String fqFieldName, Object[] fieldArgs) {

        // Splits at the last dot: "com.x.Bundle.MSG" gives class "com.x.Bundle" and field "MSG"; a
        // name with no dot cannot name a field, so the invalid-field message is returned.
        int idx = fqFieldName.lastIndexOf('.');
        if (idx == -1) {
            return MessageFormat.format(
                    LoggingMessageBundle.NATIVE_EVENT_LOGGER_INVALID_FIELD_NAME, fqFieldName);
        }

        String className = fqFieldName.substring(0, idx);
        String fieldName = fqFieldName.substring(idx + 1);

        try {

            Class<?> messageBundleClass = Class.forName(className);
            // getField finds only public fields, and get(null) reads the value as a static field;
            // a value that is not a String ends in the ClassCastException handled below.
            Field messageField = messageBundleClass.getField(fieldName);

            // The field's value is used as a MessageFormat pattern, so placeholders {0}, {1} and
            // so on are filled from the event's arguments in order.
            return new MessageFormat((String) messageField.get(null)).format(fieldArgs,
                    new StringBuffer(), null).toString();

        } catch (ClassCastException ignore) {
        } catch (ClassNotFoundException ignore) {
        } catch (NoSuchFieldException ignore) {
        } catch (IllegalAccessException ignore) {
        }

        // the field couldn't be resolved, so its name is reported instead

        return MessageFormat.format(
                LoggingMessageBundle.NATIVE_EVENT_LOGGER_INVALID_FIELD_NAME, fqFieldName);
    }

    // -------------------------------------------------------------------------

    private void initializeNativeLevels() {

        debugLogger.debug("initializing native log levels from Logback");

        // initialize the native levels to those of the corresponding Logback loggers

        for (Map.Entry<Integer, Logger> ent : new TreeMap<Integer, Logger>(nativeLoggerMap).entrySet()) {
            // Effective level includes inheritance, so a logger without its own level reports its
            // nearest ancestor's; the TreeMap copy sends codes to the bridge in ascending order.
            int nativeLogLevel = logbackLevelToNativeLevel(ent.getValue().getEffectiveLevel());
            debugLogger
                    .trace(MessageFormat
                            .format("Logback logger {0} native category code {1,number,############} is at native level {2}",
                                    ent.getValue().getName(), ent.getKey(),
                                    Integer.valueOf(nativeLogLevel)));
            // Codes that share a logger each get their own call, so the bridge hears about every
            // category code.
            nativeLogBridge.onLevelChange(ent.getKey().intValue(), nativeLogLevel);
        }
    }

    // -------------------------------------------------------------------------

    private void propagateLevelChanges(Logger logger, Level newLevel) {

        String loggerName = logger.getName();
        // Converted once; the same native level goes to every matching category.
        int newNativeLogLevel = logbackLevelToNativeLevel(newLevel);

        // propagate to every native category whose logger name starts with
        // the name of the changed logger

        for (Map.Entry<Integer, Logger> ent : new TreeMap<Integer, Logger>(nativeLoggerMap).entrySet()) {
            // A plain string prefix test: a change to logger "a.b" reaches every category whose
            // logger name begins with "a.b", so a parent's change reaches its descendants, and the
            // new level is sent as is.
            if (ent.getValue().getName().startsWith(loggerName)) {
                nativeLogBridge.onLevelChange(ent.getKey().intValue(), newNativeLogLevel);
            }
        }
    }

    // -------------------------------------------------------------------------

    private Level nativeLevelToLogbackLevel(int nativeLevel) {

        // Native levels 1 to 4 map in order to DEBUG, INFO, WARN and ERROR.
        switch (nativeLevel) {

        case 1:
            return Level.DEBUG;

        case 2:
            return Level.INFO;

        case 3:
            return Level.WARN;

        case 4:
            return Level.ERROR;
        }

        // any other native level is treated as DEBUG

        debugLogger.debug("unknown Logback level for native level {}, treating as Logback level DEBUG",
                Integer.valueOf(nativeLevel));
        // For example native 0 or 5 ends up here and is logged at DEBUG.
        return Level.DEBUG;
    }

    // -------------------------------------------------------------------------

    private int logbackLevelToNativeLevel(Level logbackLevel) {

        // Not the inverse of the mapping above: TRACE gives 1 and both DEBUG and INFO give 2, so a
        // Logback DEBUG setting becomes native 2, which nativeLevelToLogbackLevel reads back as
        // INFO.
        switch (logbackLevel.toInt()) {

        case Level.TRACE_INT:
            return 1;

        case Level.DEBUG_INT:
            return 2;

        case Level.INFO_INT:
            return 2;

        case Level.WARN_INT:
            return 3;

        case Level.ERROR_INT:
            return 4;

        case Level.OFF_INT:

            // silence the category

            return 0;
        }

        // Any other value, such as Level.ALL, falls through to native level 1.
        debugLogger.debug(
                "unknown native level for Logback level {}, treating as native level DEBUG",
                logbackLevel);
        return 1;
    }

    // -------------------------------------------------------------------------

    private class LevelChangeListener implements LoggerContextListener {

        /**
         * Returning true keeps the listener registered through a Logback context reset, so level
         * propagation survives reconfiguration; the start, reset and stop callbacks do nothing.
         */
        @Override
        public boolean isResetResistant() {
            return true;
        }

        @Override
        public void onStart(LoggerContext context) {
        }

        @Override
        public void onReset(LoggerContext context) {
        }

        @Override
        public void onStop(LoggerContext context) {
        }

        @Override
        public void onLevelChange(Logger logger, Level newLevel) {
            // Runs on whichever thread changed the level and calls the bridge directly from there.
            propagateLevelChanges(logger, newLevel);
        }
    }
}

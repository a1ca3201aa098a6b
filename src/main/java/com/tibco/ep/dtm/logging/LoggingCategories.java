/*
 * Builds each category's logger name once, from DTM_ROOT and the constant's suffix. Callers pass
 * toString() to a logger factory, as LoggingHelpers does.
 */
package com.tibco.ep.dtm.logging;

/**
 * The logging categories, each a hierarchical logger name.
 */
public final class LoggingCategories {

    /** The root of the runtime's logger names. */
    public static final String DTM_ROOT = "com.tibco.ep.dtm";

    private LoggingCategories() {
    }

    /**
     * The runtime's categories; {@link #toString()} gives the logger name.
     */
    public enum DTM {
        Runtime("runtime"),
        CommunicationEngine("communication.engine"),
        CommunicationDiscovery("communication.discovery"),
        CommunicationDistribution("communication.distribution"),
        Deploy("deploy"),
        HighAvailabilityDistribution("highavailability.distribution"),
        JavaRuntime("javaruntime"),
        Debugger("debugger"),
        Engine("engine"),
        SharedMemory("sharedmemory"),
        Deadlock("deadlock"),
        Security("security"),
        Audit("audit");

        private final String loggerName;

        DTM(String suffix) {
            // For example, CommunicationEngine gets DTM_ROOT + ".communication.engine". name()
            // still returns the Java constant name, not this.
            this.loggerName = DTM_ROOT + '.' + suffix;
        }

        @Override
        public String toString() {
            return loggerName;
        }
    }
}

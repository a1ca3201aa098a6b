/*
 * Reads and tunes per-engine runtime settings through static native calls, each addressed by an
 * engine name string. getEngines returns an array of strings, and every other call takes one name
 * at a time. The calls cover engine name, state and exit code as strings, timer parallelism and
 * resolution as longs, dispatch thread bounds, shutdown timeout and four trace filter levels. No
 * value is kept in Java; each one is held on the native side.
 */
package com.tibco.ep.dtm.tunable;

public final class EngineAPI
{
    /**
     * Private constructor blocks instantiation of this holder of static calls.
     */
    private EngineAPI () { }
    public final static native String getEngineName (String engineName);
    public final static native String getEngineState (String engineName);
    public final static native String getEngineExitCode (String engineName);
    public final static native String[] getEngines ();
    public final static native long getTimerParallelism (String engineName);
    public final static native void setTimerParallelism (String engineName, long value);
    public final static native long getTimerResolutionMilliseconds (String engineName);
    public final static native void setTimerResolutionMilliseconds (String engineName, long value);
    public final static native int getMinimumDispatchThreads (String engineName);
    public final static native int getMaximumDispatchThreads (String engineName);
    /**
     * Minimum and maximum dispatch threads are set through separate calls, each taking the engine
     * name and an int.
     */
    public final static native void setMinimumDispatchThreads (String engineName, int value);
    public final static native void setMaximumDispatchThreads (String engineName, int value);
    /**
     * Each trace level has a get and a set for its whole int filter, plus add and remove calls
     * further down that take a single int value for the same level.
     */
    public final static native int getTraceDebugFilter (String engineName);
    public final static native void setTraceDebugFilter (String engineName, int value);
    public final static native int getTraceInfoFilter (String engineName);
    public final static native void setTraceInfoFilter (String engineName, int value);
    public final static native int getTraceWarningFilter (String engineName);
    public final static native void setTraceWarningFilter (String engineName, int value);
    public final static native int getTraceFatalFilter (String engineName);
    public final static native void setTraceFatalFilter (String engineName, int value);
    public final static native int getShutdownTimeoutSeconds (String engineName);
    public final static native void setShutdownTimeoutSeconds (String engineName, int value);
    /**
     * The remove and add calls cover the same four trace levels, fatal through debug, each taking
     * the engine name and an int value.
     */
    public final static native void removeTraceFatalFilter (String engineName, int value);
    public final static native void removeTraceWarningFilter (String engineName, int value);
    public final static native void removeTraceInfoFilter (String engineName, int value);
    public final static native void removeTraceDebugFilter (String engineName, int value);
    public final static native void addTraceFatalFilter (String engineName, int value);
    public final static native void addTraceWarningFilter (String engineName, int value);
    public final static native void addTraceInfoFilter (String engineName, int value);
    public final static native void addTraceDebugFilter (String engineName, int value);
    private final static String _RuntimeType = "tunable::EngineAPI";
}

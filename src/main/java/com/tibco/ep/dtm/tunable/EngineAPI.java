package com.tibco.ep.dtm.tunable;

/**
 * Settings are kept per engine. Every method except getEngines takes an engine name as its first
 * argument. All bodies are native, and the class cannot be instantiated.
 */
public final class EngineAPI
{
    private EngineAPI () { }
    public final static native String getEngineName (String arg);
    public final static native String getEngineState (String arg);
    public final static native String getEngineExitCode (String arg);
    /**
     * This one takes no argument and returns the array of engine names.
     */
    public final static native String[] getEngines ();
    /**
     * Timer parallelism and resolution use long, while dispatch thread counts and trace filters
     * use int.
     */
    public final static native long getTimerParallelism (String arg);
    public final static native void setTimerParallelism (String name, long arg2);
    public final static native long getTimerResolutionMilliseconds (String arg);
    public final static native void setTimerResolutionMilliseconds (String name, long arg2);
    public final static native int getMinimumDispatchThreads (String arg);
    public final static native int getMaximumDispatchThreads (String arg);
    /**
     * Minimum and maximum are set by separate calls, and nothing on the Java side checks one
     * against the other.
     */
    public final static native void setMinimumDispatchThreads (String name, int arg2);
    public final static native void setMaximumDispatchThreads (String name, int arg2);
    /**
     * Each trace level has a get/set pair for one int, plus add/remove calls taking the same name
     * and int.
     */
    public final static native int getTraceDebugFilter (String arg);
    public final static native void setTraceDebugFilter (String name, int arg2);
    public final static native int getTraceInfoFilter (String arg);
    public final static native void setTraceInfoFilter (String name, int arg2);
    public final static native int getTraceWarningFilter (String arg);
    public final static native void setTraceWarningFilter (String name, int arg2);
    public final static native int getTraceFatalFilter (String arg);
    public final static native void setTraceFatalFilter (String name, int arg2);
    public final static native int getShutdownTimeoutSeconds (String arg);
    public final static native void setShutdownTimeoutSeconds (String name, int arg2);
    public final static native void removeTraceFatalFilter (String name, int arg2);
    public final static native void removeTraceWarningFilter (String name, int arg2);
    public final static native void removeTraceInfoFilter (String name, int arg2);
    public final static native void removeTraceDebugFilter (String name, int arg2);
    public final static native void addTraceFatalFilter (String name, int arg2);
    public final static native void addTraceWarningFilter (String name, int arg2);
    public final static native void addTraceInfoFilter (String name, int arg2);
    public final static native void addTraceDebugFilter (String name, int arg2);
    private final static String _RuntimeType = "tunable::EngineAPI";
}

/*
 * Static native accessors for a memory throttle threshold, given as a percentage by its name, and
 * a frequency; no instances exist.
 */
package com.tibco.ep.dtm.tunable;

public final class MemoryThrottleAPI
{
    private MemoryThrottleAPI () { }
    public final static native void setThresholdPercentage (int value);
    public final static native void setFrequency (int value);
    public final static native int getThresholdPercentage ();
    public final static native int getFrequency ();
    private final static String _RuntimeType = "tunable::MemoryThrottleAPI";
}

/*
 * Static native accessors for the flusher's interval in seconds and its per-cache object limit;
 * the class cannot be instantiated.
 */
package com.tibco.ep.dtm.tunable;

public final class FlusherAPI
{
    private FlusherAPI () { }
    public final static native void setFlushIntervalSeconds (int value);
    public final static native void setMaximumObjectsPerCache (int value);
    public final static native int getFlushIntervalSeconds ();
    public final static native int getMaximumObjectsPerCache ();
    private final static String _RuntimeType = "tunable::FlusherAPI";
}

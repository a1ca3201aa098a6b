/*
 * Static native get and set of the event bus no-destination timeout, in seconds; nothing is held
 * in Java.
 */
package com.tibco.ep.dtm.tunable;

public final class EventBusAPI
{
    private EventBusAPI () { }
    public final static native void setNoDestinationTimeoutSeconds (int value);
    public final static native int getNoDestinationTimeoutSeconds ();
    private final static String _RuntimeType = "tunable::EventBusAPI";
}

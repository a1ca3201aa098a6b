/*
 * Exposes the node's distribution settings and lifecycle as static native calls, so callers read
 * and change them without holding any object. The state itself lives on the native side. Timing,
 * deferred-write, listener and discovery values are plain getters and setters, several of them
 * set-only. Security settings are passed in as a SecurityConfiguration, and the void calls that
 * report back write a String into an OutParameter instead of returning it.
 */
package com.tibco.ep.dtm.tunable;

public final class DistributionAPI
{
    /**
     * Private so the class is never instantiated; every member is static.
     */
    private DistributionAPI () { }
    public final static native int getKeepAliveSendIntervalSeconds ();
    public final static native void setKeepAliveSendIntervalSeconds (int value);
    public final static native int getNonResponseTimeoutSeconds ();
    public final static native void setNonResponseTimeoutSeconds (int value);
    public final static native boolean getDeferredWritesEnabled ();
    public final static native void setDeferredWritesEnabled (boolean value);
    /**
     * Takes an array of addresses, yet the matching getter below returns a single String.
     */
    public final static native void setListenerAddressList (String[] addresses);
    public final static native String getListenerAddressList ();
    public final static native void setTcoNoDelayEnabled (boolean value);
    public final static native void setMaximumPDUSizeBytes (int value);
    public final static native void setNodeActiveTimeoutSeconds (int value);
    public final static native void setNumberSearchPorts (int value);
    public final static native void setDynamicDiscoveryEnabled (boolean value);
    public final static native void setStaticDiscovery (String name, String[] addresses);
    public final static native void auditSecurityConfiguration (SecurityConfiguration configuration, com.kabira.platform.OutParameter<String> result);
    public final static native boolean getSecurityConfigurationExists ();
    public final static native void setSecurityConfiguration (SecurityConfiguration configuration);
    public final static native void updateSecurity (SecurityConfiguration configuration, com.kabira.platform.OutParameter<String> result);
    public final static native void stopDistribution ();
    public final static native void startDistribution (com.kabira.platform.OutParameter<String> result);
    public final static native boolean isDistributionRunning ();
    private final static String _RuntimeType = "tunable::DistributionAPI";
}

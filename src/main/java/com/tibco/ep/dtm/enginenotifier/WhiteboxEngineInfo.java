/*
 * Supplies an IEngineInformation whose values are set in memory instead of read from an
 * administration engine record, so the delivery logic that takes any IEngineInformation can be
 * exercised directly. Only three properties hold state: the name fixed at construction, and the
 * cached engine state and class path, which package-level setters may change after construction.
 * Every other getter returns null, or false for the debugger flag, so notifiers handed this object
 * see no details beyond those three.
 */
package com.tibco.ep.dtm.enginenotifier;

import com.kabira.platform.ktvmadmin.engine.CachedEngineState;
import com.kabira.platform.ktvmadmin.engine.State;

import java.util.Date;

/**
 * White-box test version of EngineInformation
 */
public class WhiteboxEngineInfo
    implements IEngineInformation {

    /**
     * Fixed at construction and never replaced, so one instance always reports the same engine.
     */
    private final String m_name;

    /**
     * Mutable so one instance can be switched between cached states; deliverNotification
     * suppresses every notifier call only when this is Idle.
     */
    private CachedEngineState m_cachedEngineState;

    private String m_classpath;

    /**
     * @param name the engine name
     */
    WhiteboxEngineInfo(String name) {
        m_name = name;
        // NotApplicable is not Idle, so by default deliverNotification passes a view built here to
        // the notifiers for either action; setting Idle makes the same call log a debug line and
        // skip them.
        m_cachedEngineState = CachedEngineState.NotApplicable;
        // Starts as a non-null empty string, so getClassPath never returns null unless
        // setClasspath is given null.
        m_classpath = "";
    }

    /**
     * @param cachedEngineState the cached state to set
     */
    void setCachedEngineState(CachedEngineState cachedEngineState) {
        // No validation is done: null is accepted and is not Idle, so a null state lets delivery
        // go ahead just like NotApplicable.
        m_cachedEngineState = cachedEngineState;
    }

    /**
     * @param classpath the classpath to set
     */
    void setClasspath(String classpath) {
        // Accepts any value, including null, which getClassPath then returns unchanged.
        m_classpath = classpath;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getName()
     */
    @Override
    public String getName() {
        return m_name;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getCachedEngineState()
     */
    @Override
    public CachedEngineState getCachedEngineState() {
        // Returns whatever was last set, with NotApplicable until a setter call changes it.
        return m_cachedEngineState;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getClassPath()
     */
    @Override
    public String getClassPath() {
        return m_classpath;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getState()
     */
    @Override
    public State getState() {
        // A null state is permitted by the interface, so notifiers must handle it; every getter
        // from here on returns a fixed null or false regardless of what the setters changed.
        return null;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getSuspendType()
     */
    @Override
    public String getSuspendType() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getBuildType()
     */
    @Override
    public String getBuildType() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getFragmentIdentifier()
     */
    @Override
    public String getFragmentIdentifier() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getFragmentType()
     */
    @Override
    public String getFragmentType() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getFragmentVersion()
     */
    @Override
    public String getFragmentVersion() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getTarget()
     */
    @Override
    public String getTarget() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getTargetParameters()
     */
    @Override
    public String getTargetParameters() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getEventFlowFragmentURI()
     */
    @Override
    public String getEventFlowFragmentURI() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getLiveViewFragmentURI()
     */
    @Override
    public String getLiveViewFragmentURI() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getLiveViewFragmentSecureURI()
     */
    @Override
    public String getLiveViewFragmentSecureURI() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getJmxServiceState()
     */
    @Override
    public String getJmxServiceState() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getJmxServiceAddress()
     */
    @Override
    public String getJmxServiceAddress() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getJmxServiceURL()
     */
    @Override
    public String getJmxServiceURL() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getJvmOptions()
     */
    @Override
    public String getJvmOptions() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getDebuggerEnabled()
     */
    @Override
    public boolean getDebuggerEnabled() {
        // The one primitive property outside the three stateful ones, fixed at false.
        return false;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getDebuggerAddress()
     */
    @Override
    public String getDebuggerAddress() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getJavaHome()
     */
    @Override
    public String getJavaHome() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getJavaLibraryPath()
     */
    @Override
    public String getJavaLibraryPath() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getShutdownTimeoutSeconds()
     */
    @Override
    public String getShutdownTimeoutSeconds() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getInstallTimestamp()
     */
    @Override
    public Date getInstallTimestamp() {
        // The timestamps are null here although EngineInformation returns the record's values, so
        // a notifier that formats dates must check for null before use.
        return null;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getStartTimestamp()
     */
    @Override
    public Date getStartTimestamp() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getStopTimestamp()
     */
    @Override
    public Date getStopTimestamp() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getEngineDataArea()
     */
    @Override
    public String getEngineDataArea() {
        // Last of the fixed getters; like the rest it ignores the name and both setters entirely.
        return null;
    }
    
}

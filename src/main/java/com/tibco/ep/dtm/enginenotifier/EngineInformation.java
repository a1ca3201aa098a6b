/*
 * Presents one administration engine record through the IEngineInformation interface, so
 * registered engine notifiers can read an engine's details without holding the record type itself.
 * The directed target on the administration engine looks the record up by engine name and wraps it
 * here only when that lookup found one. It then checks the cached engine state to decide whether
 * to deliver, and passes this same object to every registered notifier's started or stopping
 * method. Every getter reads the matching field of the wrapped record at the time of the call, and
 * nothing here can change the record.
 */
package com.tibco.ep.dtm.enginenotifier;

import com.kabira.platform.ktvmadmin.engine.CachedEngineState;
import com.kabira.platform.ktvmadmin.engine.EngineRecord;
import com.kabira.platform.ktvmadmin.engine.State;

import java.util.Date;

/**
 * A read-only view of an engine record, as defined in the administration component
 */
public final class EngineInformation 
    implements IEngineInformation {

    /**
     * The wrapped record; being final, one view always describes the same record, and each getter
     * returns that record's field as it is when read, not a value captured at construction.
     */
    private final EngineRecord m_engineRecord;
    
    /**
     * Wraps the administration component's engine record
     * 
     * @param engineRecord the engine record to be viewed
     */
    public EngineInformation(EngineRecord engineRecord) {
        // No null check is made, so a null record would only fail, with a NullPointerException, on
        // the first getter or toString call; the directed target constructs this view only after
        // its name lookup returned a record.
        m_engineRecord = engineRecord;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getName()
     */
    @Override
    public final String getName() {
        // This equals the name the record was found under, since the directed target queries the
        // ByName key's name field with the notifying engine's name.
        return m_engineRecord.name;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getState()
     */
    @Override
    public State getState() {
        return m_engineRecord.state;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getCachedEngineState()
     */
    @Override
    public CachedEngineState getCachedEngineState() {
        // deliverNotification reads this before any notifier sees the view: when it is
        // CachedEngineState.Idle, neither started nor stopping is called on any notifier, and only
        // a debug line is logged.
        return m_engineRecord.cachedEngineState;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getSuspendType()
     */
    @Override
    public String getSuspendType() {
        return m_engineRecord.suspendType;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getBuildType()
     */
    @Override
    public String getBuildType() {
        return m_engineRecord.buildType;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getFragmentIdentifier()
     */
    @Override
    public String getFragmentIdentifier() {
        return m_engineRecord.fragmentIdentifier;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getFragmentType()
     */
    @Override
    public String getFragmentType() {
        return m_engineRecord.fragmentType;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getFragmentVersion()
     */
    @Override
    public String getFragmentVersion() {
        return m_engineRecord.fragmentVersion;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getTarget()
     */
    @Override
    public String getTarget() {
        return m_engineRecord.target;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getTargetParameters()
     */
    @Override
    public String getTargetParameters() {
        return m_engineRecord.targetParameters;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getEventFlowFragmentURI()
     */
    @Override
    public String getEventFlowFragmentURI() {
        return m_engineRecord.eventFlowFragmentURI;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getLiveViewFragmentURI()
     */
    @Override
    public String getLiveViewFragmentURI() {
        return m_engineRecord.liveViewFragmentURI;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getLiveViewFragmentSecureURI()
     */
    @Override
    public String getLiveViewFragmentSecureURI() {
        return m_engineRecord.liveViewFragmentSecureURI;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getJmxServiceState()
     */
    @Override
    public String getJmxServiceState() {
        return m_engineRecord.jmxServiceState;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getJmxServiceAddress()
     */
    @Override
    public String getJmxServiceAddress() {
        return m_engineRecord.jmxServiceAddress;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getJmxServiceURL()
     */
    @Override
    public String getJmxServiceURL() {
        return m_engineRecord.jmxServiceURL;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getClassPath()
     */
    @Override
    public String getClassPath() {
        return m_engineRecord.classPath;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getJvmOptions()
     */
    @Override
    public String getJvmOptions() {
        return m_engineRecord.jvmOptions;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getDebuggerEnabled()
     */
    @Override
    public boolean getDebuggerEnabled() {
        // Returns a primitive boolean, so unlike most getters here the result has no null case.
        return m_engineRecord.debuggerEnabled;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getDebuggerAddress()
     */
    @Override
    public String getDebuggerAddress() {
        return m_engineRecord.debuggerAddress;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getJavaHome()
     */
    @Override
    public String getJavaHome() {
        return m_engineRecord.javaHome;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getJavaLibraryPath()
     */
    @Override
    public String getJavaLibraryPath() {
        return m_engineRecord.javaLibraryPath;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getShutdownTimeoutSeconds()
     */
    @Override
    public String getShutdownTimeoutSeconds() {
        // The shutdown timeout comes back as the record's String field, not a number, so a caller
        // that needs arithmetic must parse it itself.
        return m_engineRecord.shutdownTimeoutSeconds;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getInstallTimestamp()
     */
    @Override
    public Date getInstallTimestamp() {
        // The timestamp getters hand back the record's own Date references, which the interface
        // does not mark as possibly null.
        return m_engineRecord.installTimestamp;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getStartTimestamp()
     */
    @Override
    public Date getStartTimestamp() {
        return m_engineRecord.startTimestamp;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getStopTimestamp()
     */
    @Override
    public Date getStopTimestamp() {
        return m_engineRecord.stopTimestamp;
    }
    
    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.enginenotifier.IEngineInformation#getEngineDataArea()
     */
    @Override
    public String getEngineDataArea() {
        return m_engineRecord.engineDataArea;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Delegates the text entirely to the record's printRecord, so log lines that print this
        // view show the record's own format rather than the getter values listed here.
        return m_engineRecord.printRecord();
    }
}

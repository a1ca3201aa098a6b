package com.tibco.ep.dtm.enginenotifier;

import com.kabira.platform.ktvmadmin.engine.CachedEngineState;
import com.kabira.platform.ktvmadmin.engine.State;

import java.util.Date;

/**
 * A read-only view of an engine record, as defined in the administration component
 */
public interface IEngineInformation {

    /**
     * @return The name of the engine being described
     */
    String getName();

    /**
     * @return The engine state, see {@link State} <p>Maybe null</p>
     */
    State getState();

    /**
     * @return The engine cached-engine state {@link CachedEngineState} <p>Maybe null</p>
     */
    CachedEngineState getCachedEngineState();

    /**
     * @return The reason why the engine is suspended. 
     * <p>Maybe null</p>
     */
    String getSuspendType();

    /**
     * @return The build type of the engine. 
     * <p>Maybe null</p>
     */
    String getBuildType();

    /**
     * @return The identifier of the fragment
     * <p>Maybe null</p>
     */
    String getFragmentIdentifier();

    /**
     * @return The type of fragment deployed to the engine
     * <p>Maybe null</p>
     */
    String getFragmentType();

    /**
     * @return The version of the fragment
     * <p>Maybe null</p>
     */
    String getFragmentVersion();

    /**
     * @return The suspended target
     * <p>Maybe null</p>
     */
    String getTarget();

    /**
     * @return The suspended target parameters
     * <p>Maybe null</p>
     */
    String getTargetParameters();

    /**
     * @return The URI at which the engine serves its event flow fragment
     * <p>Maybe null</p> 
     */
    String getEventFlowFragmentURI();

    /**
     * @return The URI at which the engine serves its LiveView fragment
     * <p>Maybe null</p> 
     */
    String getLiveViewFragmentURI();

    /**
     * @return The secure URI at which the engine serves its LiveView fragment
     * <p>Maybe null</p> 
     */
    String getLiveViewFragmentSecureURI();

    /**
     * @return Defines the state of the JMX subsystem on the engine
     * <p>Maybe null</p> 
     */
    String getJmxServiceState();

    /**
     * @return The JMX address
     * <p>Maybe null</p> 
     */
    String getJmxServiceAddress();

    /**
     * @return The JMX URL
     * <p>Maybe null</p> 
     */
    String getJmxServiceURL();

    /**
     * @return The class path of the engine
     * <p>Maybe null</p>
     */
    String getClassPath();

    /**
     * @return The JVM option string
     * <p>Maybe null</p> 
     */
    String getJvmOptions();

    /**
     * @return true if the JVM debugger is enabled
     */
    boolean getDebuggerEnabled();

    /**
     * @return The address of the JVM debugger
     * <p>Maybe null</p>
     */
    String getDebuggerAddress();

    /**
     * @return The java home directory for the engine
     * <p>Maybe null</p>
     */
    String getJavaHome();

    /**
     * @return The java library path
     * <p>Maybe null</p>
     */
    String getJavaLibraryPath();

    /**
     * @return The Shutdown Timeout
     * <p>Maybe null</p>
     */
    String getShutdownTimeoutSeconds();

    /**
     * @return The Install Time
     */
    Date getInstallTimestamp();

    /**
     * @return The Start Time
     */
    Date getStartTimestamp();

    /**
     * @return The Stop time
     */
    Date getStopTimestamp();

    /**
     * @return The Engines data area
     * <p>Maybe null</p>
     */
    String getEngineDataArea();

}

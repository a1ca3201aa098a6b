package com.tibco.ep.dtm.enginenotifier;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.annotation.Managed;
import com.tibco.ep.dtm.dispatch.DirectedTarget;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A managed object that uses a directed target to deliver engine lifecycle
 * notifications to the administration engine.
 * 
 * <p>When an engine starts or stops, an instance of this class is created and
 * notifies the administration engine about the engine by invoking the
 * notification directed target.</p>
 * 
 * <p>Note: the started notification is sent asynchronously, as such the
 * notifications may not be received by the administration engine directed-target
 * strictly in 'start/stopping' order</p> 
 */
@Managed
final public class EngineNotification {

    /**
     * Default target, used unless whitebox testing is enabled on this instance.
     */
    static final String NOTIFICATION_DIRECTED_TARGET_NAME = EngineNotificationDirectedTarget.TARGET_NAME;
    /**
     * Used only after enableWhiteboxTesting. It must be registered on the engine that sends the
     * notification.
     */
    private static final String TEST_DIRECTED_TARGET_NAME = "com.tibco.ep.dtm.enginenotifier.WhiteboxDirectedTarget";

    /**
     * Three placeholders: action, engine name, exception message. The exception follows as a
     * fourth argument, so SLF4J logs it with its stack trace.
     */
    private static final String NOTIFICATION_FAILURE_MESSAGE = "Error occurred delivering the {} notification for engine {}: {}";

    private static final Logger m_logger = LoggerFactory.getLogger(EngineNotification.class);

    /**
     * Public entry point. It always targets the administration engine.
     */
    public static final void queueStartedNotification(String engineName) {
        startedNotification(engineName,false);
    }

    static final void startedNotification(String engineName,boolean whiteboxTesting) {
        EngineNotification engineNotification  = new EngineNotification();
        // Must run before started, because started reads the target fields when it executes.
        if(whiteboxTesting) {
            engineNotification.enableWhiteboxTesting();
        }
        engineNotification.started(engineName);
    }

    static final void stoppingNotification(String engineName,boolean whiteboxTesting) {
        EngineNotification engineNotification  = new EngineNotification();
        if(whiteboxTesting) {
            engineNotification.enableWhiteboxTesting();
        }
        engineNotification.stopping(engineName);
    }

    /**
     * Repeats the field initializers, which run first. Both must name the same defaults.
     */
    EngineNotification() { 
        m_directedTargetName = NOTIFICATION_DIRECTED_TARGET_NAME;
        m_targetEngineName = "System::administration";
    }

    void enableWhiteboxTesting() {
        m_directedTargetName = TEST_DIRECTED_TARGET_NAME;
        // In whitebox mode the receiving engine is this engine itself, so no administration engine
        // is needed.
        m_targetEngineName = System.getProperty("com.kabira.platform.engine.name");
    }

    /**
     * Asynchronous: the caller returns at once. For this reason a started notification may arrive
     * after a later stopping one.
     */
    @Asynchronous
    void started(String engineName) {
        m_logger.debug("Sending started notfication for engine {}", engineName);

        EngineNotificationParameter param = new EngineNotificationParameter(
                                                    engineName, 
                                                    EngineNotificationParameter.Action.STARTED);
        try {
            invokeDirectedTarget(param);
        } finally {
            // Runs even if delivery throws, so the parameter object is never left behind.
            ManagedObject.delete(param);
            // This must be the last operation
            asyncDeleteSelf();
        }
    }

    /**
     * Synchronous: the caller waits until the target returns or the invocation fails.
     */
    void stopping(String engineName) {
        m_logger.debug("Sending stopping notfication for engine {}", engineName);

        EngineNotificationParameter param = new EngineNotificationParameter(
                                                    engineName, 
                                                    EngineNotificationParameter.Action.STOPPING);
        try {
            invokeDirectedTarget(param);
        } finally {
            ManagedObject.delete(param);
            // This must be the last operation
            ManagedObject.delete(this);
        }
    }

    /**
     * Deletes this object asynchronously.
     */
    @Asynchronous
    private void asyncDeleteSelf() {
        ManagedObject.delete(this);
    }

    private void invokeDirectedTarget(EngineNotificationParameter param) {

        // Write-locks the one lock object for this engine name. Concurrent notifications for the
        // same engine wait here, so only one is delivered at a time.
        EngineNotificationLock engineLock = EngineNotificationLock.getLock(param.getEngineName());

        try {
            DirectedTarget.invoke(m_directedTargetName, m_targetEngineName, param);

        } catch (ReflectiveOperationException e) {
            // Only reflective failures are caught and logged. Any other exception propagates after
            // the finally blocks run.
            m_logger.warn(NOTIFICATION_FAILURE_MESSAGE,  
                    new Object [] { param.getAction(), param.getEngineName(), e.getMessage(), e });

        } finally {
            // Delete the engine lock
            if(engineLock != null) {
                // Deleted after each delivery. The next notification for this engine creates it
                // again through getOrCreateSingleResult.
                ManagedObject.delete(engineLock);
            }
        }
    }

    private String m_directedTargetName = NOTIFICATION_DIRECTED_TARGET_NAME; 
    private String m_targetEngineName = "System::administration";
}

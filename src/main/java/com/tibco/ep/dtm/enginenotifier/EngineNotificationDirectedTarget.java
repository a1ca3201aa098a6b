package com.tibco.ep.dtm.enginenotifier;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ktvmadmin.engine.CachedEngineState;
import com.kabira.platform.ktvmadmin.engine.EngineRecord;
import com.tibco.ep.dtm.dispatch.DirectedTarget;
import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The directed target implemented on the administration engine that will be
 * invoked when another engine issues a notification that it has started or
 * is stopping. It is this directed target that invokes the registered
 * IEngineNotifier instances
 */
public class EngineNotificationDirectedTarget 
    extends DirectedTarget {

    /**
     * The directed target name
     */
    static final String TARGET_NAME = EngineNotificationDirectedTarget.class.getName();

    private static final Logger m_logger = LoggerFactory.getLogger(EngineNotificationDirectedTarget.class);

    /**
     * Create a new instance with the name {@link #TARGET_NAME}
     */
    // Intentionally pkg-protected
    EngineNotificationDirectedTarget() {
        // The name equals the class name, which is the name EngineNotification invokes by default.
        super(TARGET_NAME);
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.dispatch.DirectedTarget#directedMethod(com.tibco.ep.dtm.dispatch.DirectedTargetParameter)
     */
    @Override
    public DirectedTargetParameter directedMethod(DirectedTargetParameter parameter) 
                throws Exception {
        // This gets called when another engine has issued a notification
        EngineNotificationParameter param = (EngineNotificationParameter)parameter;

        String notifyingEngineName = param.getEngineName();
        EngineNotificationParameter.Action action = param.getAction();

        m_logger.debug("Received {} notification from engine {}", 
                        action,
                        notifyingEngineName);

        // Looked up by name on the receiving engine. If no record exists, the notification is
        // dropped without any log at this level.
        EngineRecord engineRecord = getEngineRecord(notifyingEngineName);
        if (engineRecord != null) {
            deliverNotification(action, new EngineInformation(engineRecord));
        }

        // No value is returned to the notifying engine.
        return null;
    }

    /**
     * Deliver the notification to all registered notifiers, unless the
     * engine is an idle cached engine
     */
    void deliverNotification(EngineNotificationParameter.Action action, IEngineInformation engineInfo) {

        CachedEngineState cachedEngineState = engineInfo.getCachedEngineState();

        // Idle cached engines are skipped for both actions.
        if (cachedEngineState == CachedEngineState.Idle) {
                m_logger.debug("{} notification not delivered to the idle cached engine {}", 
                        action, engineInfo.getName());
        } else if (action == EngineNotificationParameter.Action.STARTED) {
            // Iterates over a snapshot array, so register and unregister calls during the loop do
            // not affect it. An exception from one notifier stops the loop and propagates out of
            // directedMethod.
            for (IEngineNotifier notifier : EngineNotifier.getNotifiers()) {
                notifier.started(engineInfo);
            }
        } else {
        	// Any action other than STARTED reaches this branch. The assert is checked only when
        	// assertions are enabled.
        	assert action == EngineNotificationParameter.Action.STOPPING;
            for (IEngineNotifier notifier : EngineNotifier.getNotifiers()) {
                notifier.stopping(engineInfo);
            }
        }
    }

    /**
     * Return the engine record from the administration component.
     * 
     * @return the engine record or null if none is found
     */
    private EngineRecord getEngineRecord(String name) {
        KeyManager<EngineRecord> km = new KeyManager<EngineRecord>();
        KeyQuery<EngineRecord> kq = km.createKeyQuery(EngineRecord.class, "ByName");
        KeyFieldValueList fields = new KeyFieldValueList();
        fields.add("name", name);
        kq.defineQuery(fields);

        // NOLOCK reads the record without locking it. The result is null when no record matches.
        return kq.getSingleResult(LockMode.NOLOCK);
    }
}

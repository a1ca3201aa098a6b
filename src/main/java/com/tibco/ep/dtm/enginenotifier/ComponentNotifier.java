package com.tibco.ep.dtm.enginenotifier;

import com.kabira.platform.component.ComponentException;
import com.kabira.platform.component.Notifier;

/**
 * Bridges between the Notifier component API and the EngineNotification class which handles delivery
 * of notifications to the administration engine.
 */
class ComponentNotifier extends Notifier {

    /**
     * Read once when the class loads. Both lifecycle methods call equals on it, so the property
     * must be set before either runs.
     */
    private static final String ENGINE_NAME = System.getProperty("com.kabira.platform.engine.name");

    /**
     * Passed to every notification this instance sends. When true, notifications go to the
     * whitebox target on this same engine instead of the administration engine.
     */
    private boolean m_enableWhiteboxTesting;

    public ComponentNotifier() { }

    ComponentNotifier(boolean whiteboxTesting) {
        m_enableWhiteboxTesting = whiteboxTesting; 
    }

    /* (non-Javadoc)
     * @see com.kabira.platform.component.Notifier#preConfigurationInitialize()
     */
    @Override
    protected void preConfigurationInitialize() throws ComponentException {
        // The administration engine is the one being notified, so it generates no notification itself
        if(ENGINE_NAME.equals("System::administration")) {
            // To receive notifications from the other engines we must create an instance
            // of the directed target implementation that "listens" for the notifications
            new EngineNotificationDirectedTarget();
        } else {
            // All engines other than the administration engine notify the administration engine when they start.
            EngineNotification.startedNotification(ENGINE_NAME,m_enableWhiteboxTesting);
        }
    }

    /* (non-Javadoc)
     * @see com.kabira.platform.component.Notifier#preConfigurationTerminate()
     */
    @Override
    protected void preConfigurationTerminate() {
        
        // For the administration engine do nothing
        if(!ENGINE_NAME.equals("System::administration")) {
            // This call runs in the calling thread and waits for delivery. The started
            // notification, by contrast, is queued asynchronously.
            EngineNotification.stoppingNotification(ENGINE_NAME,m_enableWhiteboxTesting);
        }
    }
}

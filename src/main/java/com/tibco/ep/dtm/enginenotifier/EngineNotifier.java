package com.tibco.ep.dtm.enginenotifier;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

/**
 * Registry used to add or remove {@link IEngineNotifier} instances from
 * the notification mechanism.
 * 
 * <p>Registration is performed on the administration engine, an attempt
 * on registration on any other engine will result in an 
 * {@link IllegalArgumentException} being thrown.</p>
 *
 */
public class EngineNotifier {

    /**
     * Adds the supplied engine notifier instance to the registry of engine notifiers
     * 
     * @param notifier the implementation of {@link IEngineNotifier} to be added
     * to the registry
     * @return <code>true</code> if the notifier was added to the registry, <code>false</code>
     * otherwise
     * @throws IllegalArgumentException if the registration is done on any engine other than
     * the administration engine
     */
    public static final boolean register(IEngineNotifier notifier) {
        // If notifiers are registered on non-administration engines, the
        // notifiers will not behave as expected.
        checkEngine();
        // Returns false for a notifier that is already present. Earlier notifications are not
        // replayed to a newly added notifier.
        return addNotifier(notifier);
    }

    /**
     * Removes the supplied engine notifier instance from the registry of engine notifiers
     * 
     * @param notifier the implementation of {@link IEngineNotifier} to be removed
     * from the registry 
     * @return <code>true</code> if the notifier was removed from the registry, <code>false</code>
     * otherwise
     * @throws IllegalArgumentException if the unregistration is done on any engine other than
     * the administration engine
     */
    public static final boolean unregister(IEngineNotifier notifier) {
        // If notifiers are registered on non-administration engines, the
        // notifiers will not behave as expected.
        checkEngine();
        // Returns false if the notifier was not registered. Membership uses the notifier's equals
        // and hashCode.
        return removeNotifier(notifier);
    }

    /**
     * @throws IllegalArgumentException if not running on the engine on which
     * notifiers may be registered
     */
    private static void checkEngine() 
                    throws IllegalArgumentException {
        // Compares the allowed engine name with this process's engine name property. If the
        // property is unset, the comparison fails and every call throws.
        if (!m_engineName.equals(ENGINE_NAME)) { 
            // Example message: Engine notifiers may only be registered on the
            // System::administration engine.
            throw new IllegalArgumentException(
                    MessageFormat.format(
                            UNSUPPORTED_ENGINE_MESSAGE, m_engineName));
        }
    }

    /**
     * This method is provided for testing only - to allow in engine testing
     * of the EngineNotifier class on another engine.
     * 
     * @param engineName The name of the engine on which notifiers may be registered
     */
    static final void setEngineName(String engineName) {
        // Static and unsynchronized. The change affects every later register and unregister call
        // until resetEngineName runs.
        m_engineName = engineName;
    }

    /**
     * Must be called as part of test tear down.
     */
    static final void resetEngineName() {
        // Reset back to "System::administration" for normal running
        m_engineName = "System::administration";
    }
    
    /**
     * Called by {@link EngineNotificationDirectedTarget} when notifiers
     * need to be invoked. Not part of the public API.
     * 
     * @return all engine notifiers currently registered via this class.
     */
    static synchronized IEngineNotifier[] getNotifiers() {
        // Returns a copy, so callers iterate without holding the lock and without seeing
        // concurrent changes. An empty registry gives an empty array.
        return m_notifierList.toArray(new IEngineNotifier[0]);
    }

    /**
     * Add a notifier to the internal data structure
     * 
     * @param notifier to add
     * @return <code>true</code> if the notifier was added to the registry, <code>false</code>
     * otherwise
     */
    private static synchronized boolean addNotifier(IEngineNotifier notifier) {
        // Will return false if the notifier is already in the list
        return m_notifierList.add(notifier);
    }

    /**
     * Remove a notifier from the internal data structure
     * 
     * @param notifier to remove
     * @return <code>true</code> if the notifier was removed from the registry, <code>false</code>
     * otherwise
     */
    private static synchronized boolean removeNotifier(IEngineNotifier notifier) {
        return m_notifierList.remove(notifier);
    }

    // A set, so each notifier is registered at most once
    private static final Set<IEngineNotifier> m_notifierList = new HashSet<>();

    /**
     * Read once when the class loads, from this process's engine name property.
     */
    private static final String ENGINE_NAME = System.getProperty("com.kabira.platform.engine.name");

    private static final String UNSUPPORTED_ENGINE_MESSAGE = 
                "Engine notifiers may only be registered on the {0} engine.";

    /**
     * Name of the only engine on which registration is allowed. Only the two test hooks change it.
     */
    private static String m_engineName = "System::administration";
}

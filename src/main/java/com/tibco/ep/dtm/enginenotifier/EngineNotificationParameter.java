package com.tibco.ep.dtm.enginenotifier;

import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;

/**
 * The parameter passed to the administration engine when invoking the directed
 * target registered to receive all other engine's notifications.
 *   
 * <p>It carries the name of the engine that issued the notification and the
 * notification action.</p>
 */
public class EngineNotificationParameter 
    extends DirectedTargetParameter {

    /**
     * Notification action
     */
    public enum Action {
        /**
         * Only two values. The directed target handles anything that is not STARTED as STOPPING.
         */
        STARTED, STOPPING;
    }

    /**
     * The engine name from which the notification originated
     */
    private final String m_engineName;

    /**
     * The action being notified
     */
    private final Action m_action;

    /**
     * Neither argument is checked for null.
     */
    public EngineNotificationParameter(String engineName, Action action) {
        m_engineName = engineName;
        m_action = action;
    }

    public String getEngineName() {
        return m_engineName;
    }

    public Action getAction() {
        return m_action;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Example output: EngineNotificationParameter {m_engineName=E1, m_action=STARTED}.
        StringBuilder result = new StringBuilder();

        result.append("EngineNotificationParameter");
        result.append(" {");
        result.append("m_engineName=");
        result.append(m_engineName);
        result.append(", m_action=");
        result.append(m_action);
        result.append("}");

        return result.toString();
    }
}

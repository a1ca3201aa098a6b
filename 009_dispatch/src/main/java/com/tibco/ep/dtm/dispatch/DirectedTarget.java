package com.tibco.ep.dtm.dispatch;

import com.kabira.platform.ManagedObject;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named target on an engine of this node that other code calls with a parameter. Creating one
 * registers it on this engine.
 */
public abstract class DirectedTarget {

    private static final Map<String, DirectedTarget> TARGETS = new ConcurrentHashMap<>();

    protected DirectedTarget(String name) {
        DirectedTarget replaced = TARGETS.put(name, this);
        if (replaced != null) {
            ManagedObject.delete(replaced);
        }
        ManagedObject.add(this);
    }

    /**
     * Does what the caller asks.
     */
    public abstract DirectedTargetParameter directedMethod(DirectedTargetParameter parameter) throws Exception;

    /**
     * Calls a target on an engine of this node.
     *
     * @throws ReflectiveOperationException when the engine or target is unknown, or the target
     *         fails
     */
    public static DirectedTargetParameter invoke(String target, String engine, DirectedTargetParameter parameter)
            throws ReflectiveOperationException {
        if (!engine.equals(System.getProperty("com.kabira.platform.engine.name"))) {
            throw new NoSuchMethodException("Engine " + engine + " cannot be reached");
        }
        DirectedTarget directedTarget = TARGETS.get(target);
        if (directedTarget == null) {
            throw new NoSuchMethodException("No directed target " + target + " on engine " + engine);
        }
        try {
            return directedTarget.directedMethod(parameter);
        } catch (Exception e) {
            throw new InvocationTargetException(e, "Directed target " + target + " failed: " + e.getMessage());
        }
    }

    /**
     * Unregisters every target of this engine.
     */
    public static void shutdown() {
        for (DirectedTarget target : TARGETS.values()) {
            ManagedObject.delete(target);
        }
        TARGETS.clear();
    }
}

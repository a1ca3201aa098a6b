/*
 * Lets other engines reset a metric on this engine. One instance per engine is registered under a
 * shared target name, tracked in the static field. ensureRegistered creates it, uponDelete clears
 * it, and directedMethod looks the metric up in the Registry and resets it.
 */
package com.tibco.ep.dtm.metrics.dtm;

import com.kabira.platform.DeleteTrigger;
import com.tibco.ep.dtm.dispatch.DirectedTarget;
import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;
import com.tibco.ep.dtm.metrics.api.IMetric;
import com.tibco.ep.dtm.metrics.api.Registry;

import java.util.Objects;

/**
 * The engine's metric manager: other engines reach this engine's metrics through it.
 */
public class MetricDirectedTarget extends DirectedTarget implements DeleteTrigger {

    /** The name every engine registers its metric manager under. */
    public static final String TARGET_NAME = "engineMetricManager";

    /**
     * The methods of the metric manager.
     */
    public enum Method {
        RESET_METRIC
    }

    /** The engine this target runs on. */
    public final String engineName;

    /** This engine's metric manager, until it is deleted. */
    private static MetricDirectedTarget registered;

    public MetricDirectedTarget(String engineName) {
        super(TARGET_NAME);
        this.engineName = engineName;
    }

    /**
     * Creates this engine's metric manager unless it has one.
     */
    public static synchronized void ensureRegistered(String engineName) {
        // A new instance is created when none exists or the engine name differs, so a deleted
        // target or a changed engine name brings a new one.
        if (registered == null || !Objects.equals(registered.engineName, engineName)) {
            registered = new MetricDirectedTarget(engineName);
        }
    }

    @Override
    public void uponDelete() {
        synchronized (MetricDirectedTarget.class) {
            // Only the current instance clears the field, so deleting an older one leaves a newer
            // one in place.
            if (registered == this) {
                registered = null;
            }
        }
    }

    @Override
    public DirectedTargetParameter directedMethod(DirectedTargetParameter parameter) throws Exception {
        // Any parameter other than a MetricDirectedTargetParameter throws ClassCastException. The
        // method is not checked, since RESET_METRIC is the only one.
        String metricName = ((MetricDirectedTargetParameter) parameter).getMetricName();
        // A null name throws NullPointerException from the name-sorted map. An unknown name gives
        // a return with successful set to false.
        IMetric metric = Registry.getInstance().getMetrics().get(metricName);
        if (metric != null) {
            metric.reset();
        }
        return new MetricDirectedTargetReturn(metric != null, metricName, engineName);
    }
}

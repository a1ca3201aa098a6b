package com.tibco.ep.dtm.metrics.dtm;

import com.tibco.ep.dtm.dispatch.DirectedTarget;
import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;
import com.tibco.ep.dtm.metrics.api.IMetric;
import com.tibco.ep.dtm.metrics.api.Registry;

/**
 * The engine's metric manager: other engines reach this engine's metrics through it.
 */
public class MetricDirectedTarget extends DirectedTarget {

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

    public MetricDirectedTarget(String engineName) {
        super(TARGET_NAME);
        this.engineName = engineName;
    }

    @Override
    public DirectedTargetParameter directedMethod(DirectedTargetParameter parameter) throws Exception {
        String metricName = ((MetricDirectedTargetParameter) parameter).getMetricName();
        IMetric metric = Registry.getInstance().getMetrics().get(metricName);
        if (metric != null) {
            metric.reset();
        }
        return new MetricDirectedTargetReturn(metric != null, metricName, engineName);
    }
}

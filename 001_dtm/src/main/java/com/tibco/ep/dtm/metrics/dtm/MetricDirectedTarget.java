package com.tibco.ep.dtm.metrics.dtm;

import com.tibco.ep.dtm.dispatch.DirectedTarget;
import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;
import com.tibco.ep.dtm.metrics.api.IMetric;
import com.tibco.ep.dtm.metrics.api.Registry;

import java.text.MessageFormat;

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
        MetricDirectedTargetParameter metricParameter = (MetricDirectedTargetParameter) parameter;
        IMetric metric = Registry.getInstance().getMetrics().get(metricParameter.getMetricName());
        if (metric == null) {
            return new MetricDirectedTargetReturn(false, MessageFormat.format(
                    MetricsMessageBundles.METRIC_NOT_FOUND, metricParameter.getMetricName(), engineName));
        }
        metric.reset();
        return new MetricDirectedTargetReturn(true, MessageFormat.format(
                MetricsMessageBundles.METRIC_RESET, metricParameter.getMetricName(), engineName));
    }
}

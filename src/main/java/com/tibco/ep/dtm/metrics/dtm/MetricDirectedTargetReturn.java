/*
 * Carries the result of a metric manager call back to the caller: whether it succeeded, and for
 * which metric and engine.
 */
package com.tibco.ep.dtm.metrics.dtm;

import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;

/**
 * What the metric manager did.
 */
public class MetricDirectedTargetReturn extends DirectedTargetParameter {

    private static final long serialVersionUID = 1L;

    /**
     * True only when the named metric was found and reset.
     */
    private final boolean successful;
    private final String metricName;
    private final String engineName;

    MetricDirectedTargetReturn(boolean successful, String metricName, String engineName) {
        this.successful = successful;
        this.metricName = metricName;
        this.engineName = engineName;
    }

    public boolean isSuccessful() {
        return successful;
    }

    @Override
    public String toString() {
        // For example: MetricDirectedTargetReturn {metricName=m, engineName=e, successful=false}.
        return "MetricDirectedTargetReturn {metricName=" + metricName + ", engineName=" + engineName
                + ", successful=" + successful + "}";
    }
}

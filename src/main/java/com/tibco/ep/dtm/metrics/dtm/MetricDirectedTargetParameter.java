/*
 * Carries a metric manager request, made of a method and a metric name. It is built through
 * Builder, because the constructor is private.
 */
package com.tibco.ep.dtm.metrics.dtm;

import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;

/**
 * What the metric manager is asked to do, and to which metric.
 */
public class MetricDirectedTargetParameter extends DirectedTargetParameter {

    /**
     * Keeps the serialized form stable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    private final MetricDirectedTarget.Method method;
    private final String metricName;

    private MetricDirectedTargetParameter(MetricDirectedTarget.Method method, String metricName) {
        this.method = method;
        this.metricName = metricName;
    }

    public static Builder builder(MetricDirectedTarget.Method method) {
        return new Builder(method);
    }

    public MetricDirectedTarget.Method getMethod() {
        return method;
    }

    public String getMetricName() {
        return metricName;
    }

    /**
     * Builds a parameter.
     */
    public static class Builder {
        private final MetricDirectedTarget.Method method;
        /**
         * Stays null unless withMetricName is called, and then the target's lookup throws
         * NullPointerException.
         */
        private String metricName;

        private Builder(MetricDirectedTarget.Method method) {
            this.method = method;
        }

        public Builder withMetricName(String metricName) {
            this.metricName = metricName;
            return this;
        }

        /**
         * Each call makes a new parameter from the builder's current values, so one builder can
         * produce several parameters.
         */
        public MetricDirectedTargetParameter build() {
            return new MetricDirectedTargetParameter(method, metricName);
        }
    }
}

/*
 * Names the kinds of metric that IMetric.getType reports.
 */
package com.tibco.ep.dtm.metrics.api;

/**
 * The kinds of metric.
 */
public enum MetricType {
    METER, COUNTER, HISTOGRAM, TIMER, GAUGE
}

/*
 * Gives reporters the registered metrics as their MetricImpl objects, so they can reach the
 * Dropwizard metrics underneath.
 */
package com.tibco.ep.dtm.metrics.reporter;

import com.codahale.metrics.Metric;
import com.tibco.ep.dtm.metrics.api.IMetric;
import com.tibco.ep.dtm.metrics.api.Registry;
import com.tibco.ep.dtm.metrics.impl.MetricImpl;

import java.util.Map;
import java.util.TreeMap;

/**
 * Reports the registered metrics of this engine.
 */
public final class Metrics {

    private static final Metrics INSTANCE = new Metrics();

    private Metrics() {
    }

    public static Metrics getInstance() {
        return INSTANCE;
    }

    /**
     * @return the registered metrics by name
     */
    public Map<String, MetricImpl<? extends Metric>> getAllMetrics() {
        Map<String, MetricImpl<? extends Metric>> all = new TreeMap<>();
        for (Map.Entry<String, IMetric> entry : Registry.getInstance().getMetrics().entrySet()) {
            // Each registry value is cast to MetricImpl. Every builder shown produces a subclass
            // of it, and any other IMetric would throw ClassCastException here.
            all.put(entry.getKey(), (MetricImpl<? extends Metric>) entry.getValue());
        }
        return all;
    }
}

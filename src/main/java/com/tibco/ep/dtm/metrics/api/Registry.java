/*
 * Keeps this engine's metrics in one name-sorted map behind a singleton, guarded by locking on the
 * map. Every getInstance call first makes sure the engine's MetricDirectedTarget exists, so the
 * reset target is in place before any metric is registered or read.
 */
package com.tibco.ep.dtm.metrics.api;

import com.tibco.ep.dtm.metrics.dtm.MetricDirectedTarget;

import java.util.Map;
import java.util.TreeMap;

/**
 * The metrics of this engine, by name. The first use on an engine creates its
 * {@link MetricDirectedTarget}, through which other engines reset them.
 */
public final class Registry {

    private static final Registry INSTANCE = new Registry();

    private final Map<String, IMetric> metrics = new TreeMap<>();

    private Registry() {
    }

    public static Registry getInstance() {
        MetricDirectedTarget.ensureRegistered(System.getProperty("com.kabira.platform.engine.name"));
        return INSTANCE;
    }

    /**
     * Builds and registers a metric.
     *
     * @throws IllegalArgumentException if a metric of that name is registered
     */
    public <T extends IMetric> T register(String name, String description, AbstractMetricBuilder<T> builder) {
        // The check and the put happen under one lock, so two threads registering the same name
        // cannot both succeed. If build throws, nothing is added.
        synchronized (metrics) {
            if (metrics.containsKey(name)) {
                throw new IllegalArgumentException("A metric named " + name + " is already registered");
            }
            T metric = builder.build(name, description);
            metrics.put(name, metric);
            return metric;
        }
    }

    public void unregister(String name) {
        synchronized (metrics) {
            metrics.remove(name);
        }
    }

    /**
     * @return a copy of the registered metrics by name
     */
    public Map<String, IMetric> getMetrics() {
        synchronized (metrics) {
            // Returns a copy, so callers can iterate without the lock. The metric objects
            // themselves are still shared.
            return new TreeMap<>(metrics);
        }
    }
}

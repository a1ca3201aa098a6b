package com.tibco.ep.dtm.metrics.api;

/**
 * Builds one kind of metric for the registry.
 *
 * @param <T> the kind of metric
 */
public abstract class AbstractMetricBuilder<T extends IMetric> {

    /**
     * @return a new metric with this name and description
     */
    protected abstract T build(String name, String description);
}

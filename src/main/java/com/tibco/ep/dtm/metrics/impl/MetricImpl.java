/*
 * Gives every metric its name, type, description and time stamps. It holds the Dropwizard metric
 * that subclasses create through newMetric and update through getMetric. reset swaps in a fresh
 * Dropwizard metric and clears the update stamp, and unregister removes the metric's name from the
 * Registry.
 */
package com.tibco.ep.dtm.metrics.impl;

import com.codahale.metrics.Metric;
import com.tibco.ep.dtm.metrics.api.IMetric;
import com.tibco.ep.dtm.metrics.api.MetricType;
import com.tibco.ep.dtm.metrics.api.Registry;

import java.time.Instant;

/**
 * A named metric over a Dropwizard metric, which does the counting. A reset replaces the Dropwizard
 * metric with a new one.
 *
 * @param <M> the Dropwizard metric
 */
public abstract class MetricImpl<M extends Metric> implements IMetric {

    private final String name;
    private final String description;
    private final MetricType type;
    /**
     * Volatile so that other threads reading the field see the replacement a reset puts in.
     */
    private volatile M metric;
    private volatile Instant lastResetTimeStamp = Instant.now();
    private volatile Instant lastUpdatedTimeStamp;

    protected MetricImpl(String name, String description, MetricType type) {
        this.name = name;
        this.description = description;
        this.type = type;
        // Runs during construction, before subclass fields are set, so newMetric must not use
        // them.
        this.metric = newMetric();
    }

    /**
     * @return a new Dropwizard metric, holding nothing
     */
    protected abstract M newMetric();

    /**
     * Records that the metric took a value now.
     */
    protected void updated() {
        lastUpdatedTimeStamp = Instant.now();
    }

    public M getMetric() {
        return metric;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public MetricType getType() {
        return type;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Instant getLastResetTimeStamp() {
        return lastResetTimeStamp;
    }

    @Override
    public Instant getLastUpdatedTimeStamp() {
        return lastUpdatedTimeStamp;
    }

    @Override
    public synchronized void reset() {
        metric = newMetric();
        lastResetTimeStamp = Instant.now();
        // Stays null until the next update, as IMetric requires for a metric that has had no value
        // since its reset.
        lastUpdatedTimeStamp = null;
    }

    @Override
    public void unregister() {
        // Removes by name, so whatever metric is registered under this name is removed, even if it
        // is a different object.
        Registry.getInstance().unregister(name);
    }
}

/*
 * Defines what every registered metric offers: its name, type and description, the time stamps of
 * its last reset and last update, and calls to reset or unregister it.
 */
package com.tibco.ep.dtm.metrics.api;

import java.time.Instant;

/**
 * A named metric in the registry.
 */
public interface IMetric {

    String getName();

    MetricType getType();

    String getDescription();

    /**
     * @return when the metric was registered or last reset
     */
    Instant getLastResetTimeStamp();

    /**
     * @return when the metric last took a value, or null if it has taken none since its reset
     */
    Instant getLastUpdatedTimeStamp();

    /**
     * Starts the metric again from nothing.
     */
    void reset();

    /**
     * Removes the metric from the registry.
     */
    void unregister();
}

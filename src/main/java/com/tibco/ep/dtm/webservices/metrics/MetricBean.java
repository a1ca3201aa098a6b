/*
 * Holds a read-only snapshot of one metric: its name, type, description, two timestamps and the
 * underlying Metric, all read once from a MetricImpl when the bean is built. The timestamp getters
 * turn the stored instants into text in the system default time zone.
 */
package com.tibco.ep.dtm.webservices.metrics;

import com.codahale.metrics.Metric;
import com.tibco.ep.dtm.metrics.api.MetricType;
import com.tibco.ep.dtm.metrics.impl.MetricImpl;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * A bean-like class containing Metrics-related information.
 */
public class MetricBean {

    private final String name;
    private final MetricType type;
    private final String description;
    private final Instant lastUpdatedTimeStamp;
    private final Instant lastResetTimeStamp;
    private final Metric metric;
    /**
     * The pattern puts milliseconds, then the zone offset as +HHMM, so an instant two hours ahead
     * of UTC ends in "+0200".
     */
    private final DateTimeFormatter defaultFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSZ");

    /**
     * Reads each value from the MetricImpl once, so the bean keeps those values as they were at
     * that moment.
     */
    MetricBean(MetricImpl<? extends Metric> metric) {
        this.name = metric.getName();
        this.type = metric.getType();
        this.description = metric.getDescription();
        this.lastUpdatedTimeStamp = metric.getLastUpdatedTimeStamp();
        this.lastResetTimeStamp = metric.getLastResetTimeStamp();
        this.metric = metric.getMetric();
    }

    public String getName() {
        return name;
    }

    public MetricType getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public String getLastUpdatedTimeStamp() {
        // Returns null when no update time was recorded, instead of formatting it.
        return lastUpdatedTimeStamp == null ? null : lastUpdatedTimeStamp.atZone(ZoneId.systemDefault()).format(defaultFormatter);
    }

    public String getLastResetTimeStamp() {
        return lastResetTimeStamp.atZone(ZoneId.systemDefault()).format(defaultFormatter);
    }

    public Metric getMetric() {
        return metric;
    }
}

/*
 * Implements ITimer over a Dropwizard Timer. The Timer counts each duration as an event for its
 * rates and records its length in nanoseconds for its snapshot.
 */
package com.tibco.ep.dtm.metrics.impl;

import com.codahale.metrics.Timer;
import com.tibco.ep.dtm.metrics.api.AbstractMetricBuilder;
import com.tibco.ep.dtm.metrics.api.IRates;
import com.tibco.ep.dtm.metrics.api.ISnapshot;
import com.tibco.ep.dtm.metrics.api.ITimer;
import com.tibco.ep.dtm.metrics.api.MetricType;

import java.time.Duration;

/**
 * A timer; its snapshot is in nanoseconds.
 */
public class TimerImpl extends MetricImpl<Timer> implements ITimer {

    TimerImpl(String name, String description) {
        super(name, description, MetricType.TIMER);
    }

    @Override
    protected Timer newMetric() {
        return new Timer();
    }

    @Override
    public void update(Duration duration) {
        // For example, a duration of 2 ms is recorded as 2000000 in the snapshot, and the count
        // rises by one.
        getMetric().update(duration);
        updated();
    }

    @Override
    public long getCount() {
        return getMetric().getCount();
    }

    @Override
    public IRates getRates() {
        // A Timer is also Metered, so the same RatesImpl that meters use serves here. It keeps the
        // timer that is current at this call.
        return new RatesImpl(getMetric());
    }

    @Override
    public ISnapshot getSnapshot() {
        return new SnapshotImpl(getMetric().getSnapshot());
    }

    public static class Builder extends AbstractMetricBuilder<ITimer> {
        @Override
        protected ITimer build(String name, String description) {
            return new TimerImpl(name, description);
        }
    }
}

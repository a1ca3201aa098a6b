/*
 * Implements ICounter over a Dropwizard Counter held by MetricImpl. Each increment also stamps the
 * update time.
 */
package com.tibco.ep.dtm.metrics.impl;

import com.codahale.metrics.Counter;
import com.tibco.ep.dtm.metrics.api.AbstractMetricBuilder;
import com.tibco.ep.dtm.metrics.api.ICounter;
import com.tibco.ep.dtm.metrics.api.MetricType;

/**
 * A counter.
 */
public class CounterImpl extends MetricImpl<Counter> implements ICounter {

    CounterImpl(String name, String description) {
        super(name, description, MetricType.COUNTER);
    }

    @Override
    protected Counter newMetric() {
        return new Counter();
    }

    @Override
    public void increment(long count) {
        // Goes to whichever counter is current, so counting restarts from 0 after a reset. For
        // example, three increments of 2 followed by a reset read 0.
        getMetric().inc(count);
        updated();
    }

    @Override
    public long getCount() {
        return getMetric().getCount();
    }

    public static class Builder extends AbstractMetricBuilder<ICounter> {
        @Override
        protected ICounter build(String name, String description) {
            return new CounterImpl(name, description);
        }
    }
}

/*
 * Defines a counter metric whose builder makes a CounterImpl for Registry.register. increment adds
 * count, and a negative count lowers it.
 */
package com.tibco.ep.dtm.metrics.api;

import com.tibco.ep.dtm.metrics.impl.CounterImpl;

/**
 * A count that goes up and down.
 */
public interface ICounter extends IMetric {

    static AbstractMetricBuilder<ICounter> builder() {
        return new CounterImpl.Builder();
    }

    void increment(long count);

    long getCount();
}

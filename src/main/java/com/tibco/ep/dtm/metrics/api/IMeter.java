/*
 * Defines a meter: markEvent adds count events, getRates gives their rates, and builder makes a
 * MeterImpl.
 */
package com.tibco.ep.dtm.metrics.api;

import com.tibco.ep.dtm.metrics.impl.MeterImpl;

/**
 * Events and their rates.
 */
public interface IMeter extends IMetric {

    static AbstractMetricBuilder<IMeter> builder() {
        return new MeterImpl.Builder();
    }

    void markEvent(long count);

    long getCount();

    IRates getRates();
}

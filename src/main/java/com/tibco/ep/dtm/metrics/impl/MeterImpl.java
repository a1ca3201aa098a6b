/*
 * Implements IMeter over a Dropwizard Meter. markEvent adds count events and stamps the update
 * time.
 */
package com.tibco.ep.dtm.metrics.impl;

import com.codahale.metrics.Meter;
import com.tibco.ep.dtm.metrics.api.AbstractMetricBuilder;
import com.tibco.ep.dtm.metrics.api.IMeter;
import com.tibco.ep.dtm.metrics.api.IRates;
import com.tibco.ep.dtm.metrics.api.MetricType;

/**
 * A meter.
 */
public class MeterImpl extends MetricImpl<Meter> implements IMeter {

    MeterImpl(String name, String description) {
        super(name, description, MetricType.METER);
    }

    @Override
    protected Meter newMetric() {
        return new Meter();
    }

    @Override
    public void markEvent(long count) {
        // A count of 0 still stamps the update time.
        getMetric().mark(count);
        updated();
    }

    @Override
    public long getCount() {
        return getMetric().getCount();
    }

    @Override
    public IRates getRates() {
        // The rates object holds the meter that is current at this call, so after a reset it keeps
        // reading the old meter. Call getRates again for fresh rates.
        return new RatesImpl(getMetric());
    }

    public static class Builder extends AbstractMetricBuilder<IMeter> {
        @Override
        protected IMeter build(String name, String description) {
            return new MeterImpl(name, description);
        }
    }
}

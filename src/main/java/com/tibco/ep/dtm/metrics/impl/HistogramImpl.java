/*
 * Implements IHistogram over a Dropwizard Histogram with an exponentially decaying reservoir. Its
 * statistics lean toward recent values, while getCount counts every value since the last reset.
 */
package com.tibco.ep.dtm.metrics.impl;

import com.codahale.metrics.ExponentiallyDecayingReservoir;
import com.codahale.metrics.Histogram;
import com.tibco.ep.dtm.metrics.api.AbstractMetricBuilder;
import com.tibco.ep.dtm.metrics.api.IHistogram;
import com.tibco.ep.dtm.metrics.api.ISnapshot;
import com.tibco.ep.dtm.metrics.api.MetricType;

/**
 * A histogram.
 */
public class HistogramImpl extends MetricImpl<Histogram> implements IHistogram {

    HistogramImpl(String name, String description) {
        super(name, description, MetricType.HISTOGRAM);
    }

    @Override
    protected Histogram newMetric() {
        // Each new histogram, including one made by reset, gets its own fresh reservoir.
        return new Histogram(new ExponentiallyDecayingReservoir());
    }

    @Override
    public void addValue(long value) {
        getMetric().update(value);
        updated();
    }

    @Override
    public long getCount() {
        return getMetric().getCount();
    }

    @Override
    public ISnapshot getSnapshot() {
        // Wraps a snapshot taken now from the current histogram, so values added later do not
        // change it.
        return new SnapshotImpl(getMetric().getSnapshot());
    }

    public static class Builder extends AbstractMetricBuilder<IHistogram> {
        @Override
        protected IHistogram build(String name, String description) {
            return new HistogramImpl(name, description);
        }
    }
}

/*
 * Defines a histogram metric: addValue records one value, getSnapshot gives the statistics, and
 * builder makes a HistogramImpl.
 */
package com.tibco.ep.dtm.metrics.api;

import com.tibco.ep.dtm.metrics.impl.HistogramImpl;

/**
 * The distribution of values.
 */
public interface IHistogram extends IMetric {

    static AbstractMetricBuilder<IHistogram> builder() {
        return new HistogramImpl.Builder();
    }

    void addValue(long value);

    long getCount();

    ISnapshot getSnapshot();
}

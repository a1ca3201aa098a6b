/*
 * Defines a timer, which counts durations as events for its rates and records their lengths for
 * its snapshot. builder makes a TimerImpl.
 */
package com.tibco.ep.dtm.metrics.api;

import com.tibco.ep.dtm.metrics.impl.TimerImpl;

import java.time.Duration;

/**
 * The rate of timed events and the distribution of their durations.
 */
public interface ITimer extends IMetric {

    static AbstractMetricBuilder<ITimer> builder() {
        return new TimerImpl.Builder();
    }

    void update(Duration duration);

    long getCount();

    IRates getRates();

    ISnapshot getSnapshot();
}

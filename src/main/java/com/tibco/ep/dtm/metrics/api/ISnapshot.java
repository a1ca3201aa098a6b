/*
 * Gives the mean, minimum, maximum, median, standard deviation and upper percentiles of the
 * recorded values.
 */
package com.tibco.ep.dtm.metrics.api;

/**
 * Statistics of the values a metric has taken.
 */
public interface ISnapshot {

    double getMean();

    long getMin();

    long getMax();

    double getMedian();

    double getStdDev();

    double get75thPercentile();

    double get95thPercentile();

    double get98thPercentile();

    double get99thPercentile();

    double get999thPercentile();
}

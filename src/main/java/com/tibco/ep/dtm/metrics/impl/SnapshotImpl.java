/*
 * Exposes a Dropwizard Snapshot as ISnapshot, passing each statistic straight through. It keeps
 * the snapshot it was given, so its reads show that snapshot and not later values.
 */
package com.tibco.ep.dtm.metrics.impl;

import com.codahale.metrics.Snapshot;
import com.tibco.ep.dtm.metrics.api.ISnapshot;

/**
 * The statistics of a Dropwizard snapshot.
 */
class SnapshotImpl implements ISnapshot {

    private final Snapshot snapshot;

    SnapshotImpl(Snapshot snapshot) {
        this.snapshot = snapshot;
    }

    @Override
    public double getMean() {
        return snapshot.getMean();
    }

    @Override
    public long getMin() {
        // Min and max are whole values as recorded, and for a timer they are in nanoseconds.
        return snapshot.getMin();
    }

    @Override
    public long getMax() {
        return snapshot.getMax();
    }

    @Override
    public double getMedian() {
        // The median is the 50th percentile of the sampled values.
        return snapshot.getMedian();
    }

    @Override
    public double getStdDev() {
        return snapshot.getStdDev();
    }

    @Override
    public double get75thPercentile() {
        return snapshot.get75thPercentile();
    }

    @Override
    public double get95thPercentile() {
        return snapshot.get95thPercentile();
    }

    @Override
    public double get98thPercentile() {
        return snapshot.get98thPercentile();
    }

    @Override
    public double get99thPercentile() {
        return snapshot.get99thPercentile();
    }

    @Override
    public double get999thPercentile() {
        // This is the 99.9th percentile.
        return snapshot.get999thPercentile();
    }
}

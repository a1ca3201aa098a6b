/*
 * Exposes a Dropwizard Metered, which is a meter or a timer, as IRates by passing each rate
 * straight through.
 */
package com.tibco.ep.dtm.metrics.impl;

import com.codahale.metrics.Metered;
import com.tibco.ep.dtm.metrics.api.IRates;

/**
 * The rates of a Dropwizard meter or timer.
 */
class RatesImpl implements IRates {

    private final Metered metered;

    RatesImpl(Metered metered) {
        this.metered = metered;
    }

    @Override
    public double getMeanMinuteRate() {
        // The mean rate since the wrapped metric was created, which is since registration or the
        // last reset.
        return metered.getMeanRate();
    }

    @Override
    public double getOneMinuteRate() {
        return metered.getOneMinuteRate();
    }

    @Override
    public double getFiveMinuteRate() {
        return metered.getFiveMinuteRate();
    }

    @Override
    public double getFifteenMinuteRate() {
        return metered.getFifteenMinuteRate();
    }
}

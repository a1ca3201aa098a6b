/*
 * Gives the mean rate and the one, five and fifteen minute event rates.
 */
package com.tibco.ep.dtm.metrics.api;

/**
 * Event rates, in events per second.
 */
public interface IRates {

    double getMeanMinuteRate();

    double getOneMinuteRate();

    double getFiveMinuteRate();

    double getFifteenMinuteRate();
}

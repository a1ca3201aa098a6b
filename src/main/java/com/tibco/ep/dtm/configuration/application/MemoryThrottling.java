/*
 * Memory throttling settings, starting at a 50 percent threshold checked 10 times per second.
 */
package com.tibco.ep.dtm.configuration.application;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

final class MemoryThrottling extends Configuration {
    long thresholdPercentage = 50;
    long checksPerSecond = 10;

    @Override
    public String toString() {
        return "MemoryThrottling [thresholdPercentage=" + thresholdPercentage + ", checksPerSecond=" + checksPerSecond
                + "]";
    }

}

/*
 * Holds two cache flush settings, starting at a one second interval and zero for
 * maximumObjectsPerType.
 */
package com.tibco.ep.dtm.configuration.application;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

final class CacheFlush extends Configuration {
    long flushIntervalSeconds = 1;
    long maximumObjectsPerType = 0;

    @Override
    public String toString() {
        return "CacheFlush [flushIntervalSeconds=" + flushIntervalSeconds + ", maximumObjectsPerType="
                + maximumObjectsPerType + "]";
    }

}

/*
 * Holds one node type's numeric limits and intervals as a managed object with no key, so it is
 * reached through a holder such as the nodeTypes map in Execution; toString lists every field.
 */
package com.tibco.ep.dtm.configuration.runtime;

import com.kabira.platform.annotation.Managed;

/**
 * A DTM node type.
 *
 */
@Managed
public class NodeType {
    public long thresholdPercentage;
    public long checksPerSecond;
    public long noDestinationTimeoutSeconds;
    public long flushIntervalSeconds;
    public long maximumObjectsPerType;

    @Override
    public String toString() {
        return "NodeType ["                                           +
            "thresholdPercentage=" + this.thresholdPercentage + ", "  +
            "checksPerSecond=" + this.checksPerSecond + ", "          +
            "noDestinationTimeoutSeconds=" + this.noDestinationTimeoutSeconds + ", " +
            "flushIntervalSeconds=" + this.flushIntervalSeconds + ", " +
            "maximumObjectsPerType=" + this.maximumObjectsPerType +
            "]";
    }

}

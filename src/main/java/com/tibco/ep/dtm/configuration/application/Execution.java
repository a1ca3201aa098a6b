/*
 * Execution settings: build type, starting at PRODUCTION, plus transaction and transport subtrees
 * and a map of node types.
 */
package com.tibco.ep.dtm.configuration.application;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;

final class Execution extends Configuration {
    enum BuildType {
        DEVELOPMENT, PRODUCTION
    }

    BuildType buildType = BuildType.PRODUCTION;
    Transaction transaction = new Transaction();
    DataTransport dataTransport = new DataTransport();

    /**
     * Unlike the other fields this map is never initialized, so it stays null unless set and
     * toString prints null.
     */
    Map<NodeType> nodeTypes;

    @Override
    public String toString() {
        return "Execution [buildType=" + buildType + ", transaction=" + transaction + ", dataTransport="
                + dataTransport + ", nodeTypes=" + nodeTypes + "]";
    }

}

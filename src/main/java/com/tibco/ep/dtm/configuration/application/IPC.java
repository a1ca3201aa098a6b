/*
 * Inter-process communication setting with a 10 second no-destination timeout.
 */
package com.tibco.ep.dtm.configuration.application;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

final class IPC extends Configuration {
    long noDestinationTimeoutSeconds = 10;

    @Override
    public String toString() {
        return "IPC [noDestinationTimeoutSeconds=" + noDestinationTimeoutSeconds + "]";
    }

}

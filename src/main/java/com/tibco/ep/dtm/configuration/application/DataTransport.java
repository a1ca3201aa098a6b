/*
 * Network transport settings whose starting values all come from ApplicationDefinition's DEFAULT_
 * constants: a 1 second keep-alive interval, a 2 second non-response timeout, deferred writes on,
 * a 60 second node-active timeout, TCP no-delay on and a 1000000 byte maximum PDU size.
 */
package com.tibco.ep.dtm.configuration.application;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

final class DataTransport extends Configuration {
    long keepAliveSendIntervalSeconds = ApplicationDefinition.DEFAULT_KEEP_ALIVE_SEND_INTERVAL_SECONDS;

    long nonResponseTimeoutSeconds = ApplicationDefinition.DEFAULT_NON_RESPONSE_TIMEOUT_SECONDS;

    boolean deferredWritesEnabled = ApplicationDefinition.DEFAULT_DEFERRED_WRITES_ENABLED;

    long nodeActiveTimeoutSeconds = ApplicationDefinition.DEFAULT_NODE_ACTIVE_TIMEOUT_SECONDS;

    /**
     * Seeded from the constant named DEFAULT_TCP_NODEPLAY_ENABLED, so renaming that constant needs
     * this line changed too.
     */
    boolean tcpNoDelayEnabled = ApplicationDefinition.DEFAULT_TCP_NODEPLAY_ENABLED;

    long maximumPDUSizeBytes = ApplicationDefinition.DEFAULT_MAXIMUM_PDU_SIZE_BYTES;

    @Override
    public String toString() {
        return "DataTransport [keepAliveSendIntervalSeconds=" + keepAliveSendIntervalSeconds
                + ", nonResponseTimeoutSeconds=" + nonResponseTimeoutSeconds + ", deferredWritesEnabled="
                + deferredWritesEnabled + ", nodeActiveTimeoutSeconds=" + nodeActiveTimeoutSeconds
                + ", tcpNoDelayEnabled=" + tcpNoDelayEnabled + ", maximumPDUSizeBytes=" + maximumPDUSizeBytes + "]";
    }

}

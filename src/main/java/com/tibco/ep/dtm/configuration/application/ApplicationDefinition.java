/*
 * Root of the application configuration tree: a description, an Execution subtree and a map of
 * DataDistributionPolicy entries, all extending the parser's Configuration base. The public
 * DEFAULT_ constants are read by DataTransport and Transaction to set their initial field values,
 * so both types depend on this class.
 */
package com.tibco.ep.dtm.configuration.application;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;

public final class ApplicationDefinition extends Configuration {
    /**
     * Changing any constant here changes the starting value of the matching DataTransport or
     * Transaction field, for example nonResponseTimeoutSeconds starts at 2.
     */
    final static public long DEFAULT_KEEP_ALIVE_SEND_INTERVAL_SECONDS = 1;
    final static public long DEFAULT_NON_RESPONSE_TIMEOUT_SECONDS = 2;
    final static public boolean DEFAULT_DEFERRED_WRITES_ENABLED = true;
    final static public long DEFAULT_NODE_ACTIVE_TIMEOUT_SECONDS = 60;
    final static public boolean DEFAULT_TCP_NODEPLAY_ENABLED = true;
    final static public long DEFAULT_MAXIMUM_PDU_SIZE_BYTES = 1000000;
    final static public long DEFAULT_TIMEOUT_SECONDS = 60;
    final static public long DEFAULT_NUMBER_COMPLETED_TRANSACTIONS = 1000;
    final static public long DEFAULT_MAXIMUM_BACKOFF_MILLISECONDS = 10000;

    String description = "";
    Execution execution = new Execution();
    /**
     * Starts as an empty map rather than null, so toString prints the map instead of null when no
     * policies are configured.
     */
    Map<DataDistributionPolicy> dataDistributionPolicies = new Map<DataDistributionPolicy>();

    @Override
    public String toString() {
        return "ApplicationDefinition [description=" + description + ", execution=" + execution
                + ", dataDistributionPolicies=" + dataDistributionPolicies + "]";
    }

}

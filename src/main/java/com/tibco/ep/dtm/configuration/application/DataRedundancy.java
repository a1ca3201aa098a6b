/*
 * Replica count and replication type, starting at two synchronous replicas.
 */
package com.tibco.ep.dtm.configuration.application;

import com.kabira.platform.highavailability.ReplicaNode;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

final class DataRedundancy extends Configuration {
    long numberOfReplicas = 2;
    ReplicaNode.ReplicationType replicationType = ReplicaNode.ReplicationType.SYNCHRONOUS;

    @Override
    public String toString() {
        return "DataRedundancy [numberOfReplicas=" + numberOfReplicas + ", replicationType=" + replicationType + "]";
    }

}

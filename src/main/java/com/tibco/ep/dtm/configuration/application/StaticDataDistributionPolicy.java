/*
 * Audit settings for static partition distribution, with initial values from the platform
 * Partition.Properties enums.
 */
package com.tibco.ep.dtm.configuration.application;

import com.kabira.platform.highavailability.Partition;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

final class StaticDataDistributionPolicy extends Configuration {
    /**
     * Marked deprecated, and toString prints only foreignAudit and replicaAudit, so this value
     * never appears in log output.
     */
    @Deprecated
    Partition.Properties.SparseAudit sparseAudit = Partition.Properties.SparseAudit.VERIFY_NODE_LIST;
    Partition.Properties.ForeignAudit foreignAudit = Partition.Properties.ForeignAudit.VERIFY_NODE_LIST;
    Partition.Properties.ReplicaAudit replicaAudit = Partition.Properties.ReplicaAudit.WAIT_ACTIVE;

    @Override
    public String toString() {
        return "StaticDataDistributionPolicy [foreignAudit=" + foreignAudit + ", replicaAudit=" + replicaAudit + "]";
    }

}

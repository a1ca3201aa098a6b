/*
 * Mutable holder of partition settings: they are set through public setters and read by the
 * package through package-private fields. No setter checks its value. Until set, the enum fields
 * stay null, the counts stay zero and forceReplication stays false. toString lists every field by
 * name in declaration order.
 */
package com.tibco.ep.dtm.ha;

import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;

/**
 * The properties of the partitions a distribution policy makes.
 */
public class PartitionProperties {

    /**
     * The enum types come from the platform's Partition.Properties and PartitionManager; null here
     * means not set.
     */
    Partition.Properties.ForeignAudit foreignAudit;
    Partition.Properties.ReplicaAudit replicaAudit;
    boolean forceReplication;
    /**
     * Zero until set; this class applies no range check, so negative values are kept as given.
     */
    long objectsLockedPerTransaction;
    Partition.Properties.RemoteEnableAction remoteEnableAction;
    /**
     * Zero until set; any long, including zero or negative values, is kept as given.
     */
    long numberOfThreads;
    PartitionManager.DisableAction disableAction;
    PartitionManager.EnableAction enableAction;

    public void setForeignAudit(Partition.Properties.ForeignAudit foreignAudit) {
        this.foreignAudit = foreignAudit;
    }

    public void setReplicaAudit(Partition.Properties.ReplicaAudit replicaAudit) {
        this.replicaAudit = replicaAudit;
    }

    public void setForceReplication(boolean forceReplication) {
        this.forceReplication = forceReplication;
    }

    public void setObjectsLockedPerTransaction(long objectsLockedPerTransaction) {
        this.objectsLockedPerTransaction = objectsLockedPerTransaction;
    }

    public void setRemoteEnableAction(Partition.Properties.RemoteEnableAction remoteEnableAction) {
        this.remoteEnableAction = remoteEnableAction;
    }

    public void setNumberOfThreads(long numberOfThreads) {
        this.numberOfThreads = numberOfThreads;
    }

    public void setDisableAction(PartitionManager.DisableAction disableAction) {
        this.disableAction = disableAction;
    }

    public void setEnableAction(PartitionManager.EnableAction enableAction) {
        this.enableAction = enableAction;
    }

    @Override
    public String toString() {
        return "PartitionProperties [foreignAudit=" + foreignAudit + ", replicaAudit=" + replicaAudit
                + ", forceReplication=" + forceReplication + ", objectsLockedPerTransaction=" + objectsLockedPerTransaction
                + ", remoteEnableAction=" + remoteEnableAction + ", numberOfThreads=" + numberOfThreads
                + ", disableAction=" + disableAction + ", enableAction=" + enableAction + "]";
    }
}

/*
 * One data distribution policy: its mandatory DYNAMIC or STATIC type, references to data mappers
 * and quorum notifiers, partition lifecycle actions taken from the platform's PartitionManager and
 * Partition enums, and two nested sub-policies. Both nested sub-policies are always constructed
 * whatever the type, so each is present even if only one applies.
 */
package com.tibco.ep.dtm.configuration.application;

import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

import java.util.Arrays;

class DataDistributionPolicy extends Configuration {
    enum DistributionType {
        DYNAMIC, STATIC
    }

    @Mandatory
    DistributionType type; // mandatory enum value with no default

    /**
     * Both string arrays start empty rather than null, so toString's Arrays.toString prints []
     * instead of null.
     */
    String[] dataMappers = {};
    String[] customQuorumNotifiers = {};

    boolean forceReplication = false;
    long objectsLockedPerTransaction = 1000;
    /**
     * Initial actions are JOIN_CLUSTER on enable, ENABLE_PARTITION on remote enable and
     * LEAVE_CLUSTER_FORCE on disable.
     */
    PartitionManager.EnableAction enableAction = PartitionManager.EnableAction.JOIN_CLUSTER;
    Partition.Properties.RemoteEnableAction remoteEnableAction = Partition.Properties.RemoteEnableAction.ENABLE_PARTITION;
    PartitionManager.DisableAction disableAction = PartitionManager.DisableAction.LEAVE_CLUSTER_FORCE;
    /**
     * Starts at one thread, and objectsLockedPerTransaction starts at 1000.
     */
    long numberOfThreads = 1;

    StaticDataDistributionPolicy staticDataDistributionPolicy = new StaticDataDistributionPolicy();
    DynamicDataDistributionPolicy dynamicDataDistributionPolicy = new DynamicDataDistributionPolicy();

    @Override
    public String toString() {
        return "DataDistributionPolicy [type=" + type + ", dataMappers=" + Arrays.toString(dataMappers)
                + ", customQuorumNotifiers=" + Arrays.toString(customQuorumNotifiers) + ", forceReplication="
                + forceReplication + ", objectsLockedPerTransaction=" + objectsLockedPerTransaction + ", enableAction="
                + enableAction + ", remoteEnableAction=" + remoteEnableAction + ", disableAction=" + disableAction
                + ", numberOfThreads=" + numberOfThreads + ", staticDataDistributionPolicy="
                + staticDataDistributionPolicy + ", dynamicDataDistributionPolicy=" + dynamicDataDistributionPolicy
                + "]";
    }

}

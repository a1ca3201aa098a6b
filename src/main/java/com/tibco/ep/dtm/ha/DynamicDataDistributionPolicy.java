/*
 * Holds the partition count, clone count, and per-region replica counts and replication types of a
 * dynamic policy. The setters apply no checks. Policies are found or created by name through the
 * parent's getOrCreate. A mapper is recorded in the parent as the text "hash by key <key>".
 */
package com.tibco.ep.dtm.ha;

import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.highavailability.ReplicaNode;

import java.util.EnumMap;
import java.util.Map;

/**
 * A policy whose partitions the service makes and spreads across the nodes.
 */
public class DynamicDataDistributionPolicy extends DataDistributionPolicy {

    long numberOfPartitions;
    long numberOfClones;
    /**
     * EnumMaps print regions in PRIMARY, BACKUP order; a region never set is simply absent.
     */
    final Map<RegionType, Long> numberOfReplicas = new EnumMap<>(RegionType.class);
    final Map<RegionType, ReplicaNode.ReplicationType> replicationTypes = new EnumMap<>(RegionType.class);

    /**
     * Package-private, so other code obtains instances through getOrCreate; the name parameter is
     * marked as the key field "name".
     */
    DynamicDataDistributionPolicy(@KeyField(fieldName = "name") String name) {
        super(name);
    }

    public static DynamicDataDistributionPolicy getOrCreate(String name) throws HighAvailabilityException {
        return getOrCreate(DynamicDataDistributionPolicy.class, name);
    }

    public void setNumberOfPartitions(long numberOfPartitions) {
        this.numberOfPartitions = numberOfPartitions;
    }

    public void setNumberOfClones(long numberOfClones) {
        this.numberOfClones = numberOfClones;
    }

    public void setNumberOfReplicas(RegionType region, long number) {
        numberOfReplicas.put(region, number);
    }

    public void setReplicationType(RegionType region, ReplicaNode.ReplicationType type) {
        replicationTypes.put(region, type);
    }

    public void createHashMapperByKey(String className, String key) throws HighAvailabilityException {
        // For example, createHashMapperByKey("C", "id") records "hash by key id" for class C.
        addMapper(className, "hash by key " + key);
    }

    @Override
    public String toString() {
        return super.toString() + ", numberOfPartitions=" + numberOfPartitions + ", numberOfClones=" + numberOfClones
                + ", numberOfReplicas=" + numberOfReplicas + ", replicationTypes=" + replicationTypes + "]";
    }
}

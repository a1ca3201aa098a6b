// Stand-in for the runtime's partition manager settings: the values the configuration names.
package com.kabira.platform.highavailability;

public final class PartitionManager
{
    private PartitionManager()
    {
    }

    public enum EnableAction
    {
        JOIN_CLUSTER
    }

    public enum DisableAction
    {
        LEAVE_CLUSTER_FORCE
    }
}

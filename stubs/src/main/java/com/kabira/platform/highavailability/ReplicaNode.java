// Stand-in for the runtime's replica settings: the values the configuration names.
package com.kabira.platform.highavailability;

public final class ReplicaNode
{
    private ReplicaNode()
    {
    }

    public enum ReplicationType
    {
        SYNCHRONOUS
    }
}

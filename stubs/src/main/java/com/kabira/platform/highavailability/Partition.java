// Stand-in for the runtime's high-availability partition settings: the values the configuration
// names.
package com.kabira.platform.highavailability;

public final class Partition
{
    private Partition()
    {
    }

    public static final class Properties
    {
        private Properties()
        {
        }

        public enum ForeignAudit
        {
            VERIFY_NODE_LIST, IGNORE_NODE_LIST
        }

        public enum ReplicaAudit
        {
            WAIT_ACTIVE
        }

        public enum RemoteEnableAction
        {
            ENABLE_PARTITION
        }

        public enum SparseAudit
        {
            VERIFY_NODE_LIST
        }
    }
}

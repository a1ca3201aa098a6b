/*
 * Shared memory settings for a node type, with throttling, cache flush and IPC subtrees each built
 * with their own starting values.
 */
package com.tibco.ep.dtm.configuration.application;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

final class SharedMemory extends Configuration {
    enum MemoryType {
        FILE, SYSTEM_V_SHARED_MEMORY
    }

    /**
     * Memory allocators start at zero, and memoryType starts at FILE.
     */
    long memoryAllocators = 0;
    MemoryType memoryType = MemoryType.FILE;
    /**
     * 536870912 bytes is 512 × 1024 × 1024, which is 512 MiB.
     */
    long memorySizeBytes = 536870912L;

    MemoryThrottling memoryThrottling = new MemoryThrottling();
    CacheFlush cacheFlush = new CacheFlush();
    IPC ipc = new IPC();

    @Override
    public String toString() {
        return "SharedMemory [memoryAllocators=" + memoryAllocators + ", memoryType=" + memoryType
                + ", memorySizeBytes=" + memorySizeBytes + ", memoryThrottling=" + memoryThrottling + ", cacheFlush="
                + cacheFlush + ", ipc=" + ipc + "]";
    }

}

/*
 * Groups round-robin, distributed-hash and custom mapper entries with a deferMappings flag.
 */
package com.tibco.ep.dtm.configuration.application;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

import java.util.Arrays;

final class DataMapper extends Configuration {
    /**
     * Boxed Boolean starting at false.
     */
    Boolean deferMappings = false;

    /**
     * These three arrays start as null, so toString prints null for each one that is never set.
     */
    RoundRobinDataMapper[] roundRobinDataMappers;
    DistributedHashDataMapper[] distributedHashDataMappers;
    CustomDataMapper[] customDataMappers;

    @Override
    public String toString() {
        return "DataMapper [deferMappings=" + deferMappings + ", roundRobinDataMappers="
                + Arrays.toString(roundRobinDataMappers) + ", distributedHashDataMappers="
                + Arrays.toString(distributedHashDataMappers) + ", customDataMappers="
                + Arrays.toString(customDataMappers) + "]";
    }

}

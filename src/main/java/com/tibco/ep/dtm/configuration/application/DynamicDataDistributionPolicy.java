/*
 * Dynamic distribution settings starting at 64 partitions and 1000 clones.
 */
package com.tibco.ep.dtm.configuration.application;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

final class DynamicDataDistributionPolicy extends Configuration {
    long numberOfPartitions = 64;
    long numberOfClones = 1000;

    /**
     * Separate DataRedundancy instances, so primary and backup settings can differ; each starts at
     * two synchronous replicas.
     */
    DataRedundancy primaryDataRedundancy = new DataRedundancy();
    DataRedundancy backupDataRedundancy = new DataRedundancy();

    @Override
    public String toString() {
        return "DynamicDataDistributionPolicy [numberOfPartitions=" + numberOfPartitions + ", numberOfClones="
                + numberOfClones + ", primaryDataRedundancy=" + primaryDataRedundancy + ", backupDataRedundancy="
                + backupDataRedundancy + "]";
    }

}

/*
 * The two regions that key a dynamic policy's replica count and replication type maps.
 */
package com.tibco.ep.dtm.ha;

/**
 * The regions of a dynamic policy's partitions.
 */
public enum RegionType {
    PRIMARY, BACKUP
}

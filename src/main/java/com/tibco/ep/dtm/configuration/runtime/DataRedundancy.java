/*
 * Managed holder pairing a replica count with a ReplicaNode replication type, with no key or
 * lookup methods of its own.
 */
package com.tibco.ep.dtm.configuration.runtime;

import com.kabira.platform.annotation.Managed;
import com.kabira.platform.highavailability.ReplicaNode;

@Managed
public class DataRedundancy {
	public long numberOfReplicas;
	public ReplicaNode.ReplicationType replicationType;
	
	@Override
	public String toString() {
		return "DataRedundancy [numberOfReplicas=" + numberOfReplicas + ", replicationType=" + replicationType + "]";
	}
	
}

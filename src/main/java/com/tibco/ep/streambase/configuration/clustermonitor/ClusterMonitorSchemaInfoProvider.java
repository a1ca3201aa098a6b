/*
 * Supplies the schema resource path for cluster monitor configuration: a single classpath path,
 * put into a fresh set on each call.
 */
package com.tibco.ep.streambase.configuration.clustermonitor;

import com.tibco.ep.dtm.configuration.hocon.schema.SchemaInfoProvider;

import java.util.HashSet;
import java.util.Set;

public class ClusterMonitorSchemaInfoProvider implements SchemaInfoProvider {
	
	@Override
	public Set<String> getSchemaResourcePaths() {
		final Set<String> paths = new HashSet<String>();
		paths.add("com/tibco/ep/streambase/configuration/clustermonitor/ClusterMonitor.schema");
		return paths;
	}
}

package com.tibco.ep.streambase.configuration.clustermonitor;

import com.tibco.ep.dtm.configuration.hocon.parser.EngineAffinityConfiguration;

/**
 * Configuration used to control the behavior of the cluster monitor.
 * 
 */
public final class ClusterMonitor extends EngineAffinityConfiguration {
	
	/**
	 * The age limit in seconds of rows in the ClusterMonitor table.
	 */
	public int rowAgeLimitSeconds;
	
	/**
	 * The amount of time in seconds in between Cluster Monitor SB Engine's checking the SB Engines for network traffic.
	 */
	public int rowCheckIntervalSeconds;
	
	/**
	 * The user credentials for issuing administration commands. If null, not authentication will be performed.
	 */
	public AuthenticationCredentials administrationAuthentication;
	
	/**
	 * The user credentials for issuing event flow commands. If null, not authentication will be performed.
	 */
	public AuthenticationCredentials eventFlowAuthentication;
	
	/**	
	 * The commands to issue to an SB Engine to retrieve network traffic data.
	 */
	public Command[] commands;
	
	/**
	 * Create an instance of <code>ClusterMonitor</code> with default values.
	 */
	public ClusterMonitor() {
		// These defaults apply when the configuration leaves the fields out. A 60 second row age
		// limit with a 30 second check interval allows about two checks before a row ages out.
		rowAgeLimitSeconds = 60;
		rowCheckIntervalSeconds = 30;
	}
}

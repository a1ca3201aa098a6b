package com.tibco.ep.streambase.configuration.clustermonitor;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;

/**
 * Object used to define how the network traffic for an SB EP engine is collected.
 * 
 *
 */
public class Command extends Configuration {
	/**
	 * The SB EP engine to collect the network traffic data for the given command.
	 */
	@Mandatory
	public String targetName;
	
	/**
	 * The command to execute on the SB EP Engine.
	 */
	@Mandatory
	public String commandName;
	
	
	/**
	 * The parameters passed to the command.
	 * 
	 */
	public Map<String> parameters;
	
	/**
	 * The name of the table in which the network traffic data for the command will be inserted. 
	 */
	public String tableName;
	
	/**
	 * The amount of time in seconds between issuing the command on a SB EP Engine.
	 */
	public int collectionIntervalSeconds;
	
	/**
	 * Create an instance of <code>Command</code> with default values.
	 */
	public Command() {
		// This default applies when the configuration leaves the field out. Without it the int
		// field would start at 0 seconds, not 1.
		this.collectionIntervalSeconds = 1;
	}
}

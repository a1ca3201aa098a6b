package com.tibco.ep.streambase.configuration.clustermonitor;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

/**
 * Object used to hold user credentials.
 *
 */
public final class AuthenticationCredentials extends Configuration {
	/**
	 * Both fields are required whenever a credentials object is present.
	 */
	@Mandatory
	public String userName;
	@Mandatory
	public String password;
}

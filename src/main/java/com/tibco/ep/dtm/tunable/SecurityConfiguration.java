/*
 * Plain mutable holder of key store, trust store, client-authentication, cipher and protocol
 * settings passed to DistributionAPI's security calls.
 */
package com.tibco.ep.dtm.tunable;

public class SecurityConfiguration
{
    public boolean configurationExists;
    public String keystore;
    public String keystorePassword;
    public String truststore;
    public String truststorePassword;
    public boolean requiresClientAuthentication;
    public String[] cipherList;
    public String[] protocolVersionList;
}

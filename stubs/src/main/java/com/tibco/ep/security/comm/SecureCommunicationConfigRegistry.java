// Stand-in for the security service's secure-communication profiles (a sign-in service is not
// rebuilt): a profile P is the settings com.tibco.ep.security.comm.P.trustStore, .trustStorePassword,
// .keyStore and .keyStorePassword.
package com.tibco.ep.security.comm;

import com.tibco.ep.security.SecurityRuntimeException;

public final class SecureCommunicationConfigRegistry
{
    private static final SecureCommunicationConfigRegistry s_instance = new SecureCommunicationConfigRegistry();

    private SecureCommunicationConfigRegistry()
    {
    }

    public static SecureCommunicationConfigRegistry getInstance()
    {
        return s_instance;
    }

    public SecureCommunicationServerConfig getServerConfig(String profile)
    {
        String prefix = "com.tibco.ep.security.comm." + profile + ".";
        String trustStore = System.getProperty(prefix + "trustStore");
        String keyStore = System.getProperty(prefix + "keyStore");
        if (trustStore == null && keyStore == null)
        {
            throw new SecurityRuntimeException("No secure communication profile named " + profile);
        }
        return new SecureCommunicationServerConfig(trustStore, System.getProperty(prefix + "trustStorePassword"),
            keyStore, System.getProperty(prefix + "keyStorePassword"));
    }
}

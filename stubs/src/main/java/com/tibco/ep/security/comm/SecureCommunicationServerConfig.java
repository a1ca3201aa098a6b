// Stand-in for the security service's secure-communication server profile (a sign-in service is
// not rebuilt).
package com.tibco.ep.security.comm;

public class SecureCommunicationServerConfig
{
    private final String m_trustStore;
    private final String m_trustStorePassword;
    private final String m_keyStore;
    private final String m_keyStorePassword;

    SecureCommunicationServerConfig(String trustStore, String trustStorePassword, String keyStore, String keyStorePassword)
    {
        m_trustStore = trustStore;
        m_trustStorePassword = trustStorePassword;
        m_keyStore = keyStore;
        m_keyStorePassword = keyStorePassword;
    }

    public String getTrustStore()
    {
        return m_trustStore;
    }

    public String getTrustStorePassword()
    {
        return m_trustStorePassword;
    }

    public String getKeyStore()
    {
        return m_keyStore;
    }

    public String getKeyStorePassword()
    {
        return m_keyStorePassword;
    }
}

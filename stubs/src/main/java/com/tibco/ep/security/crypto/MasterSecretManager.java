// Stand-in for the security service's master secret (a sign-in service is not rebuilt): no master
// secret is configured here, so values are taken as they are given.
package com.tibco.ep.security.crypto;

public final class MasterSecretManager
{
    private static final MasterSecretManager s_instance = new MasterSecretManager();

    private MasterSecretManager()
    {
    }

    public static MasterSecretManager getInstance()
    {
        return s_instance;
    }

    public String decryptIfNeeded(String value)
    {
        return value;
    }
}

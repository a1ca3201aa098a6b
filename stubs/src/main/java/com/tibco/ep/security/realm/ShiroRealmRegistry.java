// Stand-in for the security service's realm registry (a sign-in service is not rebuilt): it holds
// the one OpenID Connect realm named by the setting com.tibco.ep.security.oidc.realm.
package com.tibco.ep.security.realm;

import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.realm.oidc.OIDCRealm;

public final class ShiroRealmRegistry
{
    private static final ShiroRealmRegistry s_instance = new ShiroRealmRegistry();
    private OIDCRealm m_realm;

    private ShiroRealmRegistry()
    {
    }

    public static ShiroRealmRegistry getInstance()
    {
        return s_instance;
    }

    public synchronized Object getRealm(String name, Class<?> type)
    {
        String configured = System.getProperty("com.tibco.ep.security.oidc.realm", "oidc");
        if (!configured.equals(name) || !type.isAssignableFrom(OIDCRealm.class))
        {
            throw new SecurityRuntimeException("No realm named " + name + " of type " + type.getSimpleName());
        }
        if (m_realm == null || !m_realm.getName().equals(name))
        {
            m_realm = new OIDCRealm(name);
        }
        return m_realm;
    }
}

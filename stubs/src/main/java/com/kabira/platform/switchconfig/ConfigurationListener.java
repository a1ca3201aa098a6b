// Stand-in for the runtime's configuration listener: hears the audits and changes of the versions
// of its type.
package com.kabira.platform.switchconfig;

public abstract class ConfigurationListener
{
    /**
     * Whether a new listener hears activated for the versions already active.
     */
    public enum ActivatedCatchup
    {
        NotifyForCurrentActiveVersions, DoNotNotifyForCurrentActiveVersions
    }

    public void auditActivate(Version version) throws ConfigurationException
    {
    }

    public void auditReplace(Version deactivating, Version activating) throws ConfigurationException
    {
    }

    public void activated(Version version)
    {
    }

    public void replaced(Version deactivating, Version activating)
    {
    }

    public void deactivated(Version version)
    {
    }
}

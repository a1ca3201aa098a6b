// Stand-in for the runtime's component notifier: the four lifecycle hooks a component overrides.
package com.kabira.platform.component;

public abstract class Notifier
{
    protected void preConfigurationInitialize() throws ComponentException
    {
    }

    protected void postConfigurationInitialize()
    {
    }

    protected void preConfigurationTerminate()
    {
    }

    protected void postConfigurationTerminate()
    {
    }
}

// Stand-in for the runtime's configuration object: the base of every loaded configuration.
package com.kabira.platform.switchconfig;

public abstract class Config
{
}

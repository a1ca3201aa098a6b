// Stand-in for the runtime's configuration failure: an audit throws it to refuse a version.
package com.kabira.platform.switchconfig;

public class ConfigurationException extends Exception
{
    public ConfigurationException(String message)
    {
        super(message);
    }
}

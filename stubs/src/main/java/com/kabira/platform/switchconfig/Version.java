// Stand-in for the runtime's configuration version: one loaded file's configurations, by type,
// name and version.
package com.kabira.platform.switchconfig;

public class Version
{
    public final String versionId;
    final String m_type;
    final String m_name;
    final String m_source;
    private final Config[] m_configs;
    String m_state = "Inactive";

    Version(String type, String name, String versionId, String source, Config[] configs)
    {
        m_type = type;
        m_name = name;
        this.versionId = versionId;
        m_source = source;
        m_configs = configs;
    }

    public String getName()
    {
        return m_name;
    }

    public String getType()
    {
        return m_type;
    }

    public Config[] getConfigs()
    {
        return m_configs;
    }
}

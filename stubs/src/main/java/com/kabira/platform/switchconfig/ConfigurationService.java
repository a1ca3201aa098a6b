// Stand-in for the runtime's configuration service: loads configuration text through this
// engine's parser, keeps the versions of each type and name, and drives the listeners of their
// type through audit, activation, replacement and deactivation.
package com.kabira.platform.switchconfig;

import com.kabira.platform.ManagedObject;
import com.tibco.ep.dtm.configuration.hocon.parser.hoconloader.ExportResult;
import com.tibco.ep.dtm.configuration.hocon.parser.hoconloader.ParseResult;
import com.tibco.ep.dtm.configuration.hocon.parser.hoconloader.Parser;
import com.tibco.ep.dtm.configuration.hocon.parser.hoconloader.Status;
import java.util.ArrayList;
import java.util.List;

public final class ConfigurationService
{
    private static final String ACTIVE = "Active";
    private static final List<Version> s_versions = new ArrayList<>();
    private static final List<Object[]> s_listeners = new ArrayList<>();

    private ConfigurationService()
    {
    }

    public static synchronized void register(String type, ConfigurationListener listener,
        ConfigurationListener.ActivatedCatchup catchup)
    {
        s_listeners.add(new Object[] { type, listener });
        if (catchup == ConfigurationListener.ActivatedCatchup.NotifyForCurrentActiveVersions)
        {
            for (Version version : getActiveVersions())
            {
                if (version.m_type.equals(type))
                {
                    listener.activated(version);
                }
            }
        }
    }

    public static synchronized void unregister(ConfigurationListener listener)
    {
        s_listeners.removeIf(registration -> registration[1] == listener);
    }

    private static List<ConfigurationListener> listeners(String type)
    {
        List<ConfigurationListener> listeners = new ArrayList<>();
        for (Object[] registration : s_listeners)
        {
            if (registration[0].equals(type))
            {
                listeners.add((ConfigurationListener) registration[1]);
            }
        }
        return listeners;
    }

    public static synchronized List<Version> getVersions()
    {
        return new ArrayList<>(s_versions);
    }

    public static synchronized List<Version> getActiveVersions()
    {
        List<Version> active = new ArrayList<>();
        for (Version version : s_versions)
        {
            if (version.m_state.equals(ACTIVE))
            {
                active.add(version);
            }
        }
        return active;
    }

    private static Version find(String type, String name, String versionId, boolean activeOnly)
    {
        for (Version version : s_versions)
        {
            if (version.m_type.equals(type) && version.m_name.equals(name)
                && (versionId == null || version.versionId.equals(versionId))
                && (!activeOnly || version.m_state.equals(ACTIVE)))
            {
                return version;
            }
        }
        return null;
    }

    private static Parser parser() throws ConfigurationException
    {
        String engine = System.getProperty("com.kabira.platform.engine.name");
        for (Parser parser : ManagedObject.extent(Parser.class))
        {
            if (engine.equals(parser.engineName))
            {
                return parser;
            }
        }
        throw new ConfigurationException("No configuration parser on engine " + engine);
    }

    /**
     * Parses, audits and activates a configuration, replacing the active version of the same type
     * and name.
     */
    public static synchronized Version load(String source, String text) throws ConfigurationException
    {
        ParseResult result = parser().parse(source, text, "");
        if (result.status != Status.Success)
        {
            throw new ConfigurationException(result.errorReason);
        }
        if (find(result.groupKind, result.groupId, result.versionId, false) != null)
        {
            throw new ConfigurationException("Version " + result.versionId + " of configuration " + result.groupId
                + " of type " + result.groupKind + " is already loaded");
        }
        Version version = new Version(result.groupKind, result.groupId, result.versionId, source, result.configList);
        Version active = find(version.m_type, version.m_name, null, true);
        List<ConfigurationListener> listeners = listeners(version.m_type);
        for (ConfigurationListener listener : listeners)
        {
            if (active == null)
            {
                listener.auditActivate(version);
            }
            else
            {
                listener.auditReplace(active, version);
            }
        }
        s_versions.add(version);
        version.m_state = ACTIVE;
        if (active != null)
        {
            active.m_state = "Inactive";
        }
        for (ConfigurationListener listener : listeners)
        {
            if (active == null)
            {
                listener.activated(version);
            }
            else
            {
                listener.replaced(active, version);
            }
        }
        return version;
    }

    public static synchronized Version deactivate(String type, String name) throws ConfigurationException
    {
        Version active = find(type, name, null, true);
        if (active == null)
        {
            throw new ConfigurationException("No active configuration " + name + " of type " + type);
        }
        active.m_state = "Inactive";
        for (ConfigurationListener listener : listeners(type))
        {
            listener.deactivated(active);
        }
        return active;
    }

    public static synchronized Version remove(String type, String name, String versionId) throws ConfigurationException
    {
        Version version = find(type, name, versionId, false);
        if (version == null || version.m_state.equals(ACTIVE))
        {
            throw new ConfigurationException("No inactive configuration " + name + " of type " + type
                + (versionId == null ? "" : " version " + versionId));
        }
        s_versions.remove(version);
        return version;
    }

    /**
     * @return the version's configurations as HOCON text, with its envelope
     */
    public static synchronized String export(String type, String name, String versionId) throws ConfigurationException
    {
        Version version = find(type, name, versionId, versionId == null);
        if (version == null)
        {
            throw new ConfigurationException("No configuration " + name + " of type " + type);
        }
        ExportResult result = parser().exportData(version.getConfigs());
        if (result.status != Status.Success)
        {
            throw new ConfigurationException(result.errorReason);
        }
        return "name = \"" + name + "\"\nversion = \"" + version.versionId + "\"\ntype = \"" + type + "\"\n" + result.data;
    }
}

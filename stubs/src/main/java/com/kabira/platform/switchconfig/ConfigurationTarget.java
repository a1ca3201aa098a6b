// Stand-in for the runtime's configuration administration target: load, deactivate, remove,
// display and export configurations.
package com.kabira.platform.switchconfig;

import com.kabira.platform.management.Command;
import com.kabira.platform.management.Default;
import com.kabira.platform.management.ManagementTarget;
import com.kabira.platform.management.Parameter;
import com.kabira.platform.management.Target;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@ManagementTarget(name = "configuration", description = "Manage configurations")
public class ConfigurationTarget extends Target
{
    private static final String ENGINE = System.getProperty("com.kabira.platform.engine.name");

    @Command(description = "Load and activate a configuration file")
    public void load(@Parameter(name = "source", description = "the configuration file", required = true) String source)
        throws IOException, ConfigurationException
    {
        Version version = ConfigurationService.load(source,
            new String(Files.readAllBytes(Paths.get(source)), StandardCharsets.UTF_8));
        setColumns(List.of("Engine", "type", "name", "version"), null);
        addRow(new String[] { ENGINE, version.m_type, version.m_name, version.versionId });
        commandComplete();
    }

    @Command(description = "Deactivate the active version of a configuration")
    public void deactivate(@Parameter(name = "type", description = "configuration type", required = true) String type,
        @Parameter(name = "name", description = "configuration name", required = true) String name)
        throws ConfigurationException
    {
        Version version = ConfigurationService.deactivate(type, name);
        status("Deactivated " + type + " " + name + " version " + version.versionId);
        commandComplete();
    }

    @Command(description = "Remove an inactive configuration version")
    public void remove(@Parameter(name = "type", description = "configuration type", required = true) String type,
        @Parameter(name = "name", description = "configuration name", required = true) String name,
        @Parameter(name = "version", description = "configuration version") String version)
        throws ConfigurationException
    {
        status("Removed " + type + " " + name + " version " + ConfigurationService.remove(type, name, version).versionId);
        commandComplete();
    }

    @Command(description = "Display the loaded configurations")
    public void display(@Parameter(name = "type", description = "configuration type", defaultValue = @Default("")) String type,
        @Parameter(name = "name", description = "configuration name", defaultValue = @Default("")) String name)
    {
        setColumns(List.of("Engine", "Type", "Name", "Version", "State", "Source"), null);
        for (Version version : ConfigurationService.getVersions())
        {
            if ((type.isEmpty() || type.equals(version.m_type)) && (name.isEmpty() || name.equals(version.m_name)))
            {
                addRow(new String[] { ENGINE, version.m_type, version.m_name, version.versionId, version.m_state,
                    version.m_source });
            }
        }
        commandComplete();
    }

    @Command(description = "Export a configuration as HOCON text")
    public void export(@Parameter(name = "type", description = "configuration type", required = true) String type,
        @Parameter(name = "name", description = "configuration name", required = true) String name,
        @Parameter(name = "version", description = "configuration version; the active one by default") String version)
        throws ConfigurationException
    {
        for (String line : ConfigurationService.export(type, name, version).split("\n"))
        {
            status(line);
        }
        commandComplete();
    }
}

// Stand-in for the runtime's engine management: the administration engine starts each engine that
// node install defined as a child JVM running the node start in engine mode, keeps its record, and
// stops it (closing its console, so that it runs its terminate hooks) before the node stops.
package com.kabira.platform;

import com.kabira.platform.ktvmadmin.engine.EngineRecord;
import com.kabira.platform.ktvmadmin.engine.State;
import com.tibco.ep.dtm.nodeinstall.NodeInstall;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final class ApplicationEngines
{
    private final Map<EngineRecord, Process> m_engines = new LinkedHashMap<>();

    /**
     * Starts the engines whose settings node install wrote in the install folder.
     */
    void start(Path installPath, String nodeName) throws IOException
    {
        Path enginesFolder = installPath.resolve(NodeInstall.ENGINES_FOLDER);
        if (!Files.isDirectory(enginesFolder))
        {
            return;
        }
        try (DirectoryStream<Path> folders = Files.newDirectoryStream(enginesFolder))
        {
            for (Path folder : folders)
            {
                Path settingsFile = folder.resolve("engine.kds");
                if (Files.exists(settingsFile))
                {
                    start(folder, ConfigFactory.parseFile(settingsFile.toFile()), installPath, nodeName,
                        new Date(Files.getLastModifiedTime(settingsFile).toMillis()));
                }
            }
        }
    }

    private void start(Path folder, Config settings, Path installPath, String nodeName, Date installed) throws IOException
    {
        String name = settings.getString("name");
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(settings.getStringList("jvmArgs"));
        for (Map.Entry<String, Object> property : settings.getObject("systemProperties").unwrapped().entrySet())
        {
            command.add("-D" + property.getKey() + "=" + property.getValue());
        }
        String nativePath = settings.hasPath("nativeLibraryPath") ? settings.getString("nativeLibraryPath") : "";
        if (!nativePath.isEmpty())
        {
            command.add("-Djava.library.path=" + nativePath);
        }
        String classPath = settings.getString("classPath");
        command.addAll(List.of("-cp", System.getProperty("java.class.path") + File.pathSeparator + classPath,
            Node.class.getName(), "nodename=" + nodeName, "installpath=" + installPath, "enginename=" + name,
            "producthome=" + System.getProperty("com.tibco.ep.dtm.product.home"),
            "discoverytype=" + System.getProperty("com.tibco.ep.dtm.discovery.type")));
        if (settings.hasPath("mainClass"))
        {
            command.add("mainclass=" + settings.getString("mainClass"));
        }

        KeyQuery<EngineRecord> query = new KeyManager<EngineRecord>().createKeyQuery(EngineRecord.class, "ByName");
        KeyFieldValueList key = new KeyFieldValueList();
        key.add("name", name);
        query.defineQuery(key);
        EngineRecord record = query.getOrCreateSingleResult(LockMode.WRITELOCK, null);
        record.buildType = settings.hasPath("buildType") ? settings.getString("buildType") : null;
        record.fragmentIdentifier = settings.getString("fragmentIdentifier");
        record.fragmentType = settings.getString("fragmentType");
        record.fragmentVersion = settings.getString("fragmentVersion");
        record.classPath = classPath;
        record.jvmOptions = String.join(" ", settings.getStringList("jvmArgs"));
        record.javaHome = System.getProperty("java.home");
        record.javaLibraryPath = nativePath;
        record.shutdownTimeoutSeconds = settings.hasPath("shutdownTimerSeconds")
            ? settings.getString("shutdownTimerSeconds") : null;
        record.engineDataArea = folder.toString();
        record.installTimestamp = installed;
        record.startTimestamp = new Date();
        Files.createDirectories(folder.resolve("logs"));
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(folder.resolve("logs").resolve("console.log").toFile()).start();
        record.state = State.Running;
        Engines.setState(name, State.Running.name(), "");
        m_engines.put(record, process);
    }

    /**
     * Stops every engine, waiting for each to end.
     */
    void stop() throws InterruptedException
    {
        for (Map.Entry<EngineRecord, Process> engine : m_engines.entrySet())
        {
            EngineRecord record = engine.getKey();
            Process process = engine.getValue();
            record.state = State.Stopping;
            try
            {
                process.getOutputStream().close();
            }
            catch (IOException ex)
            {
                process.destroy();
            }
            if (!process.waitFor(60, TimeUnit.SECONDS))
            {
                process.destroyForcibly().waitFor();
            }
            record.state = State.Stopped;
            record.stopTimestamp = new Date();
            Engines.setState(record.name, State.Stopped.name(), Integer.toString(process.exitValue()));
        }
        m_engines.clear();
    }
}

// Stand-in for the runtime's node: one JVM is one engine. It sets the settings the components read,
// runs the component lifecycle, and reads administration commands on its console.
package com.kabira.platform;

import com.kabira.platform.component.ComponentException;
import com.kabira.platform.component.Components;
import com.kabira.platform.management.HistoryTarget;
import com.kabira.platform.management.Target;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.ConfigurationService;
import com.kabira.platform.switchconfig.ConfigurationTarget;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.nodeinstall.NodeInstall;
import com.tibco.ep.dtm.configuration.hocon.parser.hoconloader.HOCONParser;
import com.tibco.ep.dtm.logging.NativeLogBridge;
import com.tibco.ep.dtm.logging.NativeLogEvent;
import com.tibco.ep.dtm.logging.NativeLogging;
import com.tibco.ep.dtm.tunable.DistributionAPI;
import com.tibco.ep.dtm.webserver.delegate.WebServer;
import com.tibco.ep.dtm.webserver.delegate.WebServerDelegate;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Node implements Target.Listener
{
    public static final String ADMINISTRATION_ENGINE = "System::administration";

    private final PrintStream m_out;
    private static final int ENGINE_CATEGORY = 65536;
    private static final int AUDIT_CATEGORY = 67108864;
    private static final int INFO_LEVEL = 2;

    private final ApplicationEngines m_engines = new ApplicationEngines();
    private Components m_components;
    private NativeLogBridge m_logBridge;

    public Node(PrintStream out)
    {
        m_out = out;
    }

    /**
     * Starts the engine from name=value settings: nodename, installpath, webport, producthome,
     * discoverytype, enginename.
     */
    public void start(Map<String, String> settings) throws Exception
    {
        String nodeName = settings.getOrDefault("nodename", "A.dtm");
        String home = System.getenv("TIBCO_EP_HOME");
        System.setProperty("com.kabira.platform.node.name", nodeName);
        System.setProperty("com.kabira.platform.engine.name",
            settings.getOrDefault("enginename", ADMINISTRATION_ENGINE));
        System.setProperty("com.tibco.ep.dtm.nodeInstallDirectory", Files.createDirectories(Paths.get(settings.getOrDefault(
            "installpath", Paths.get(System.getProperty("java.io.tmpdir"), "nodes", nodeName).toString()))).toString());
        System.setProperty("com.tibco.ep.dtm.product.home",
            settings.getOrDefault("producthome", home != null ? home : Paths.get("").toAbsolutePath().toString()));
        System.setProperty("com.tibco.ep.dtm.discovery.type", settings.getOrDefault("discoverytype", "static"));
        System.setProperty(WebServer.OIDC_REALM_NAME_PROPERTY, settings.getOrDefault("oidcrealm", "oidc"));
        System.setProperty("com.tibco.ep.security.oidc.providers", settings.getOrDefault("oidcproviders", ""));

        m_logBridge = NativeLogging.start();
        Engines.loadNativeRuntime();
        Engines.setState(System.getProperty("com.kabira.platform.engine.name"), "Starting", "");
        OutParameter<String> problem = new OutParameter<>();
        DistributionAPI.startDistribution(problem);
        if (problem.getValue() != null)
        {
            m_out.println(problem.getValue());
        }
        Target.register(HistoryTarget.class);
        Target.register(ConfigurationTarget.class);
        KeyQuery<HOCONParser> parserQuery = new KeyManager<HOCONParser>().createKeyQuery(HOCONParser.class, "ByEngineName");
        KeyFieldValueList engine = new KeyFieldValueList();
        engine.add("engineName", System.getProperty("com.kabira.platform.engine.name"));
        parserQuery.defineQuery(engine);
        parserQuery.getOrCreateSingleResult(LockMode.WRITELOCK, null);
        m_components = new Components();
        m_components.preConfigurationInitialize();
        loadInstalledConfigurations();
        m_components.postConfigurationInitialize();
        String engineName = System.getProperty("com.kabira.platform.engine.name");
        if (engineName.equals(ADMINISTRATION_ENGINE))
        {
            WebServerDelegate.start(Integer.parseInt(settings.getOrDefault("webport", "8008")));
            m_engines.start(Paths.get(System.getProperty("com.tibco.ep.dtm.nodeInstallDirectory")), nodeName);
        }
        else if (settings.containsKey("mainclass"))
        {
            runMain(settings.get("mainclass"));
        }
        Engines.setState(engineName, "Running", "");
        log(ENGINE_CATEGORY, "Engine " + System.getProperty("com.kabira.platform.engine.name") + " started with "
            + m_components.getNotifiers().size() + " components");
        m_out.println("Engine " + engineName + " of node " + nodeName + " started" + (WebServerDelegate.getWebServerDelegate() == null
            ? "" : ", web server at " + WebServerDelegate.getWebServerDelegate().getAddress()));
    }

    /**
     * Runs the main class of the fragment this engine runs, on its own thread.
     */
    private void runMain(String mainClass)
    {
        Thread main = new Thread(() -> {
            try
            {
                Class.forName(mainClass).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
            }
            catch (ReflectiveOperationException | LinkageError ex)
            {
                m_out.println("Main class " + mainClass + " did not run: " + ex);
            }
        }, "main " + mainClass);
        main.setDaemon(true);
        main.start();
    }

    /**
     * Loads the configurations that node install wrote for this engine, in their order.
     */
    private void loadInstalledConfigurations() throws IOException, ConfigurationException
    {
        Path installPath = Paths.get(System.getProperty("com.tibco.ep.dtm.nodeInstallDirectory"));
        Path order = installPath.resolve(NodeInstall.CONFIGURATION_FOLDER).resolve(NodeInstall.ORDER_FILE);
        if (!Files.exists(order))
        {
            return;
        }
        String engine = System.getProperty("com.kabira.platform.engine.name");
        for (String line : Files.readAllLines(order, StandardCharsets.UTF_8))
        {
            String[] fields = line.split("\t", 2);
            if (fields.length == 2 && (fields[0].equals("*") || Arrays.asList(fields[0].split(",")).contains(engine)))
            {
                Path file = installPath.resolve(fields[1]);
                Version version = ConfigurationService.load(file.toString(),
                    new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                m_out.println("Loaded configuration " + version.getName() + " version " + version.versionId);
            }
        }
    }

    public void stop()
    {
        if (m_components != null)
        {
            log(ENGINE_CATEGORY, "Engine " + System.getProperty("com.kabira.platform.engine.name") + " stopping");
            try
            {
                m_engines.stop();
            }
            catch (InterruptedException ex)
            {
                Thread.currentThread().interrupt();
            }
            try
            {
                WebServerDelegate.stop();
            }
            catch (Exception ex)
            {
                m_out.println("Web server stop failed: " + ex);
            }
            m_components.terminate();
            m_components = null;
            DistributionAPI.stopDistribution();
            Engines.setState(System.getProperty("com.kabira.platform.engine.name"), "Stopped", "0");
        }
        NativeLogging.stop();
        m_out.println("Node stopped");
    }

    /**
     * Runs one typed command, {@code <command> <target> [name=value]...}.
     *
     * @return false when the command stops the node
     */
    public boolean command(String line)
    {
        String[] words = line.trim().split("\\s+");
        if (words.length == 1 && words[0].isEmpty())
        {
            return true;
        }
        if (words.length == 2 && words[0].equals("stop") && words[1].equals("node"))
        {
            return false;
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        for (int i = 2; i < words.length; i++)
        {
            int equals = words[i].indexOf('=');
            parameters.put(equals < 0 ? words[i] : words[i].substring(0, equals),
                equals < 0 ? "" : words[i].substring(equals + 1));
        }
        log(AUDIT_CATEGORY, "Administration command: " + line.trim());
        String failure = words.length < 2 ? "Usage: <command> <target> [name=value]..."
            : Target.execute(words[0], words[1], parameters, this);
        m_out.println(failure == null ? "Command completed" : "Command failed: " + failure);
        return true;
    }

    /**
     * Posts a runtime event through the native log bridge.
     */
    private void log(int category, String message)
    {
        m_logBridge.post(new NativeLogEvent(category, INFO_LEVEL, message, null, null,
            Long.toString(ProcessHandle.current().pid()), Thread.currentThread().getId(), System.currentTimeMillis(), 0));
    }

    @Override
    public void columns(List<String> names)
    {
        m_out.println(String.join(" | ", names));
    }

    @Override
    public void row(List<String> values)
    {
        m_out.println(String.join(" | ", values));
    }

    @Override
    public void status(String message)
    {
        m_out.println(message);
    }

    public static void main(String[] args) throws Exception
    {
        Map<String, String> settings = new LinkedHashMap<>();
        for (String arg : args)
        {
            int equals = arg.indexOf('=');
            settings.put(arg.substring(0, Math.max(equals, 0)), arg.substring(equals + 1));
        }
        Node node = new Node(System.out);
        try
        {
            node.start(settings);
        }
        catch (ComponentException | ConfigurationException | IOException ex)
        {
            System.err.println("Node failed to start: " + ex.getMessage());
            node.stop();
            System.exit(1);
        }
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = console.readLine(); line != null && node.command(line); line = console.readLine())
        {
            System.out.flush();
        }
        node.stop();
        System.exit(0);
    }
}

/*
 * Parses the bootstrap command line into AppFileSystemParams and builds the install folder in a
 * fixed order. First it validates and loads the application archive and picks its single
 * application definition. It then loads the optional node deploy file with substitutions, resolves
 * fragments and engines, and unpacks the archives. Last it writes every configuration, the load
 * order file, and one settings file for each engine. The install folder must not exist beforehand,
 * and any failure after it is created deletes it and rethrows the error; main turns any error into
 * a message on standard error and exit status 1.
 */
package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.FileUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.Config;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * The node install program. Its {@code bootstrap} command lays out a node's install folder from an
 * application archive: the shared and fragment files, the native libraries, every configuration
 * with its substitutions applied, the order the node loads them in, and each engine's settings.
 *
 * <pre>
 * bootstrap nodename=A.x installpath=DIR application=APP.zip [nodedeploy=FILE]
 *           [substitutions=NAME=VALUE,...] [substitutionfile=FILE]
 * </pre>
 */
public final class NodeInstall {

    /** The folder of the node's configurations, and the file listing them in load order. */
    public static final String CONFIGURATION_FOLDER = "configuration";
    public static final String ORDER_FILE = "load.order";

    /** The folder holding an instance folder for each engine. */
    public static final String ENGINES_FOLDER = "engines";

    private static final String BOOTSTRAP_COMMAND = "bootstrap";
    private static final String ENGINE_ROOT_OBJECT = "JavaEngine";
    /**
     * Only these names are accepted; nodename and installpath are also required.
     */
    private static final List<String> ARGUMENTS =
            List.of("nodename", "installpath", "application", "nodedeploy", "substitutions", "substitutionfile");

    private NodeInstall() {
    }

    public static void main(String[] args) {
        try {
            execute(args);
        } catch (Exception e) {
            // Only the exception message is printed, not the stack trace.
            System.err.println(MessageFormat.format(NodeInstallMessageBundle.MAIN_ERROR, e.getMessage()));
            System.exit(1);
        }
    }

    /**
     * Runs a command.
     *
     * @throws ValidationException when the command or what it installs is not valid
     */
    public static void execute(String[] args) throws Exception {
        // args[0] is the command; every later argument must have the form name=value.
        if (args.length == 0) {
            throw new ValidationException(NodeInstallMessageBundle.BASE_COMMAND_COMMAND_REQUIRED);
        }
        if (!args[0].equals(BOOTSTRAP_COMMAND)) {
            throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.BASE_COMMAND_UNKNOWN_COMMAND, args[0]));
        }
        Map<String, String> values = new LinkedHashMap<>();
        // Splitting at the first '=' keeps any later ones in the value, e.g. substitutions=A=1,B=2
        // gives the name substitutions and the value A=1,B=2; a repeated name keeps the last
        // value.
        for (String arg : Arrays.copyOfRange(args, 1, args.length)) {
            int equals = arg.indexOf('=');
            String name = equals < 0 ? arg : arg.substring(0, equals);
            if (!ARGUMENTS.contains(name)) {
                throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.BASE_COMMAND_UNKNOWN_ARGUMENT, name));
            }
            // A bare name or a trailing '=' is rejected, so no stored argument has an empty value.
            if (equals < 0 || equals == arg.length() - 1) {
                throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.BASE_COMMAND_MISSING_VALUE, name));
            }
            values.put(name, arg.substring(equals + 1));
        }
        for (String required : List.of("nodename", "installpath")) {
            if (!values.containsKey(required)) {
                throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.BASE_COMMAND_MISSING_REQUIRED_ARG,
                        required, BOOTSTRAP_COMMAND));
            }
        }
        // application and substitutionfile become null paths when they are not given.
        AppFileSystemParams params = new AppFileSystemParams(Paths.get(values.get("installpath")),
                values.containsKey("application") ? Paths.get(values.get("application")) : null, values.get("nodename"),
                values.containsKey("substitutionfile") ? Paths.get(values.get("substitutionfile")) : null,
                substitutions(values.get("substitutions")), true);
        Path nodeDeploy = values.containsKey("nodedeploy") ? Paths.get(values.get("nodedeploy")) : null;
        bootstrap(params, nodeDeploy);
    }

    private static Properties substitutions(String text) throws ValidationException {
        // A null text, meaning no substitutions argument, yields an empty Properties.
        Properties svars = new Properties();
        if (text != null) {
            // Pairs are split on commas, so a value cannot itself contain a comma; each pair is
            // split at its first '='.
            for (String pair : text.split(",")) {
                int equals = pair.indexOf('=');
                // Rejects a pair with no '=' or with an empty name such as =x; an empty value as
                // in A= is allowed.
                if (equals <= 0) {
                    throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.BOOTSTRAP_COMMAND_INVALID_PROPERTY,
                            pair));
                }
                svars.setProperty(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        return svars;
    }

    /**
     * Installs the node, removing what it wrote when a step fails.
     */
    static void bootstrap(AppFileSystemParams params, Path nodeDeployFile) throws Exception {
        Path installPath = params.getAppInstallPath();
        // The folder must not exist yet, because the catch below deletes the whole install path on
        // any failure.
        if (Files.exists(installPath)) {
            throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.ARCHIVE_MANAGER_FOLDER_EXISTS, installPath));
        }
        try {
            Files.createDirectories(installPath);
            install(params, nodeDeployFile);
        } catch (Exception e) {
            if (Files.exists(installPath)) {
                // Removes everything written so far, then rethrows the original exception so the
                // caller still sees it.
                FileUtils.removeAll(installPath);
            }
            throw e;
        }
    }

    private static void install(AppFileSystemParams params, Path nodeDeployFile) throws Exception {
        Path installPath = params.getAppInstallPath();
        Path configurationFolder = installPath.resolve(CONFIGURATION_FOLDER);
        // createDirectory rather than createDirectories, so a configuration folder that already
        // exists fails here.
        Files.createDirectory(configurationFolder);

        AppArchiveManager appArchiveManager = new AppArchiveManager(params);
        // prepare validates the archive before initAndLoadConfigs reads its configurations.
        appArchiveManager.prepare();
        AppArchiveInfo appArchiveInfo = appArchiveManager.initAndLoadConfigs();

        ConfigInstanceInfo appDefinition = null;
        // At most one application definition may exist; a second one fails, naming both sources,
        // and with none the AppDefinitionInfo receives null.
        for (ConfigInstanceInfo info : appArchiveInfo.getConfigInstanceInfoList()) {
            if (AppDefinitionInfo.isAppConfigType(info.getType()) && AppDefinitionInfo.containsAppDefinitionObject(info.getConfig())) {
                if (appDefinition != null) {
                    throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.CONFIG_MANAGER_APP_DEF_CONFIG_EXISTS,
                            appDefinition.getSourceDesc(), info.getSourceDesc()));
                }
                appDefinition = info;
            }
        }
        AppDefinitionInfo appDefinitionInfo = new AppDefinitionInfo(appDefinition);

        ConfigInstanceInfo nodeDeployInfo = null;
        // Substitution values come from node-name defaults, the substitution file and the
        // command-line values, merged by loadSvars.
        Properties svars = ConfigInstanceInfo.loadSvars(BasicUtils.getDefaultProperties(params.getNodeName()),
                params.getSvarsFile(), params.getSvars());
        if (nodeDeployFile != null) {
            nodeDeployInfo = new ConfigInstanceInfo(nodeDeployFile, svars, configurationFolder, params.isBootstrap());
        }
        // Built even without a node deploy file, with null info, so later steps always have a
        // NodeDeployConfigInfo to query.
        NodeDeployConfigInfo nodeDeployConfigInfo = new NodeDeployConfigInfo(nodeDeployInfo, params.getNodeName());
        // The node deploy configuration is checked against the application definition before any
        // fragment is resolved.
        nodeDeployConfigInfo.crossConfigValidate(appDefinitionInfo);

        FragmentManager fragmentManager = new FragmentManager(params, appArchiveInfo, appDefinitionInfo, nodeDeployConfigInfo);
        fragmentManager.prepare();
        Map<String, FragmentInfo> fragments = fragmentManager.init();
        // Engines must be known before loadConfigsAndUnpack, which takes them as an argument.
        Map<String, EngineInfo> engines = engines(installPath, nodeDeployConfigInfo, fragments);

        appArchiveManager.unpack();
        fragmentManager.loadConfigsAndUnpack(engines);

        // The order of this list becomes the load order: application archive configurations, node
        // deploy global ones, node-specific ones, fragment ones, and engine-specific ones last.
        List<ConfigInstanceInfo> configs = new ArrayList<>(appArchiveInfo.getConfigInstanceInfoList());
        configs.addAll(nodeDeployConfigInfo.getEmbeddedGlobalConfigs(svars, configurationFolder, params.isBootstrap()));
        configs.addAll(nodeDeployConfigInfo.getEmbeddedNodeSpecificConfigs(svars, configurationFolder, params.isBootstrap()));
        // Iterating a TreeMap copy visits fragments sorted by key, so the load order does not
        // depend on the iteration order of the map fragmentManager returned.
        for (FragmentInfo fragment : new TreeMap<>(fragments).values()) {
            for (ConfigInstanceInfo info : fragment.getConfigInstanceInfoList()) {
                // Fragments may not carry application definition or node deploy configurations;
                // the first offending one fails the install.
                if (AppDefinitionInfo.containsAppDefinitionObject(info.getConfig())) {
                    throw new ValidationException(MessageFormat.format(
                            NodeInstallMessageBundle.CONFIG_MANAGER_APP_DEF_CONFIG_NOT_ALLOWED_IN_FRAGMENT_ARCHIVE, info.getSourceDesc()));
                }
                if (NodeDeployConfigInfo.containsNodeDeployObject(info.getConfig())) {
                    throw new ValidationException(MessageFormat.format(
                            NodeInstallMessageBundle.CONFIG_MANAGER_NODE_DEPLOY_CONFIG_NOT_ALLOWED_IN_FRAGMENT_ARCHIVE, info.getSourceDesc()));
                }
                configs.add(info);
            }
        }
        configs.addAll(nodeDeployConfigInfo.getEmbeddedEngineSpecificConfigs(svars, configurationFolder, params.isBootstrap()));
        // Written before the engine settings, so duplicate configurations from any source fail
        // before any settings file exists.
        writeConfigurations(installPath, configs, engines.keySet());

        for (EngineInfo engine : engines.values()) {
            List<Config> engineConfigs = new ArrayList<>();
            // Only engine-type configurations with affinity for this engine under the JavaEngine
            // root contribute, in load order; one with no such content is skipped.
            for (ConfigInstanceInfo info : configs) {
                if (FragmentInfo.isConfigTypeForEngineConfig(info.getType()) && info.hasAffinityWith(engine.getName(), ENGINE_ROOT_OBJECT)) {
                    Config content = ConfigInstanceInfo.getConfigContent(info.getConfig(), ENGINE_ROOT_OBJECT);
                    if (content != null) {
                        engineConfigs.add(content);
                    }
                }
            }
            new BootstrapJavaEngineConfigCreator(engine, engineConfigs, appDefinitionInfo).create();
        }
    }

    /**
     * @return the node's engines: those the node deploy configuration names, or one for each
     *         fragment that an engine can run
     */
    private static Map<String, EngineInfo> engines(Path installPath, NodeDeployConfigInfo nodeDeploy,
            Map<String, FragmentInfo> fragments) throws ValidationException, IOException {
        // Engine instance folders go under engines in the install folder; an engines folder that
        // already exists is an error.
        Path enginesFolder = installPath.resolve(ENGINES_FOLDER);
        if (Files.exists(enginesFolder)) {
            throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.ENGINE_CREATOR_ENGINES_FOLDER_EXISTS,
                    enginesFolder));
        }
        // A TreeMap keeps the engines sorted by name, which fixes the order in which their
        // settings files are written.
        Map<String, EngineInfo> engines = new TreeMap<>();
        Set<String> names = nodeDeploy.getEngineNamesForNode();
        // With no engines named for this node, each fragment an engine can run gets one, e.g.
        // fragment app.core yields default-engine-for-app.core; if none is runnable the node has
        // no engines.
        if (names.isEmpty()) {
            for (FragmentInfo fragment : fragments.values()) {
                if (fragment.isRunnableByEngine()) {
                    String name = "default-engine-for-" + fragment.getID();
                    engines.put(name, new EngineInfo(name, enginesFolder.resolve(name), fragment));
                }
            }
        }
        // Each named engine must map to a known, runnable fragment identifier, otherwise the
        // install fails, naming both the identifier and the engine.
        for (String name : names) {
            FragmentInfo fragment = fragments.get(nodeDeploy.getFragmentIDForEngine(name));
            if (fragment == null || !fragment.isRunnableByEngine()) {
                throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.ENGINE_CREATOR_BAD_FRAGMENT_ID,
                        nodeDeploy.getFragmentIDForEngine(name), name));
            }
            engines.put(name, new EngineInfo(name, enginesFolder.resolve(name), fragment));
        }
        return engines;
    }

    /**
     * Writes each configuration, and the order file: a line a configuration the node loads, the
     * engines it applies to ({@code *} for all, the administration engine included), a tab, and
     * its file relative to the install folder.
     */
    private static void writeConfigurations(Path installPath, List<ConfigInstanceInfo> configs, Set<String> engineNames)
            throws IOException, ValidationException {
        // The order file sits in the configuration folder and must not exist yet.
        Path orderFile = installPath.resolve(CONFIGURATION_FOLDER).resolve(ORDER_FILE);
        if (Files.exists(orderFile)) {
            throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.CONFIG_MANAGER_ORDER_FILE_EXISTS, orderFile));
        }
        Set<String> seen = new HashSet<>();
        try (Writer order = Files.newBufferedWriter(orderFile, StandardCharsets.UTF_8)) {
            for (ConfigInstanceInfo info : configs) {
                // Type, name and version together identify a configuration; the second one with
                // the same three fails.
                if (!seen.add(info.getType() + "/" + info.getName() + "/" + info.getVersion())) {
                    throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.CONFIG_MANAGER_DUPLICATE_CONFIG, info));
                }
                // Every configuration gets its file, including those left out of the order file
                // below.
                Files.createDirectories(info.getTargetFile().getParent());
                info.write();
                // Engine and node deploy configurations get a file but no order line.
                if (FragmentInfo.isConfigTypeForEngineConfig(info.getType())
                        || NodeDeployConfigInfo.isNodeDeployConfigType(info.getType())) {
                    continue;
                }
                // The keys under the configuration object are the roots used to test affinity; a
                // configuration without that object makes getObject throw.
                String[] roots = info.getConfig().getObject("configuration").keySet().toArray(new String[0]);
                List<String> applies = new ArrayList<>();
                for (String engine : engineNames) {
                    if (info.hasAffinityWith(engine, roots)) {
                        applies.add(engine);
                    }
                }
                // "*" is written only when the configuration names no default engines, applies to
                // every engine and also to the administration engine; e.g. with engines {e1, e2}
                // and only e2 matching, the line is e2, a tab, and the path.
                boolean all = info.getDefaultAssociatedEngineNames().isEmpty() && applies.size() == engineNames.size()
                        && info.hasAffinityWith("System::administration", roots);
                // Sorting keeps the engine list in a stable order from run to run.
                Collections.sort(applies);
                // The path is relative to the install folder and uses forward slashes on every
                // platform.
                order.write((all ? "*" : String.join(",", applies)) + "\t"
                        + FileUtils.toForwardSlashPath(installPath.relativize(info.getTargetFile())) + "\n");
            }
        }
    }
}

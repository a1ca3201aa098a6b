/*
 * Wraps one configuration in an envelope of name, type and version, with the payload under
 * configuration.<root object>. Instances come from one of five sources: a payload object, a file,
 * an archive entry read through a Reader, a fragment's file, or a string. Every route except the
 * payload one first replaces substitution variables through SubstitutingReader, then parses and
 * validates the result, keeping the substituted text. Each instance fixes a target file, and
 * write() puts that text there as UTF-8. hasAffinityWith decides which engines the configuration
 * applies to, using associatedWithEngines or a caller-given default set of engine names. loadSvars
 * builds the variables that the parsing constructors take.
 */
package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.schema.ValidationResult;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.dtm.configuration.hocon.util.SubstitutingReader;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigSyntax;
import com.typesafe.config.ConfigValueFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

class ConfigInstanceInfo {
    /**
     * These are the envelope keys: name, type and version sit at the top level, payloads sit under
     * configuration.<root object>, and associatedWithEngines may appear inside a payload.
     */
    private static final String ENVELOPE_NAME_KEY = "name";
    private static final String ENVELOPE_TYPE_KEY = "type";
    private static final String ENVELOPE_VERSION_KEY = "version";
    private static final String ENVELOPE_CONFIG_KEY = "configuration";
    private static final String ENGINE_AFFINITY_KEY = "associatedWithEngines";

    static Properties loadSvars(final Properties builtinProperties,
            final Path svarsFile,
            final Properties commandLineSvars)
            throws ValidationException, IOException {
        // Layers are merged into the caller's builtinProperties object itself, which is changed
        // and returned. Values from the svars file replace built-in ones with the same key, and
        // command-line values replace both. A null file or a null command-line set is skipped.
        Properties mergedProps = builtinProperties;
        if (svarsFile != null) {
            try (final InputStream inputStream = Files.newInputStream(svarsFile)) {
                mergedProps.load(inputStream);
            }
        }
        if (commandLineSvars != null) {
            mergedProps.putAll(commandLineSvars);
        }
        // Validation runs on the merged set, so a bad value from any layer fails here with a
        // ValidationException.
        SubstitutingReader.validateSvars(mergedProps);
        return mergedProps;
    }

    /**
     * The text that write() emits: the substituted source text, or, for the payload constructor,
     * the rendered envelope.
     */
    private final String rawConfig;
    private final Config config;
    private final String name;
    private final String type;
    private final String version;
    private final Path targetFile;
    private final String sourceDesc;

    /**
     * Engine names inherited from a higher-level object. An empty set means hasAffinityWith
     * applies no inherited restriction.
     */
    private final Set<String> defaultAssociatedEngineNames = new HashSet<>();

    /**
     * Builds an envelope around an already-parsed payload, with no substitution or validation. The
     * text for write() is rendered from the built Config, so the two agree. A failed render is
     * reported as an InternalErrorException.
     */
    ConfigInstanceInfo(final String name,
            final String type,
            final String version,
            final String rootObject,
            final ConfigObject payload,
            final String sourceDesc,
            final Path targetFile) {
        BasicUtils.assertNotNull("name", name);
        BasicUtils.assertNotNull("type", type);
        BasicUtils.assertNotNull("version", version);
        BasicUtils.assertNotNull("rootObject", rootObject);
        BasicUtils.assertNotNull("payload", payload);
        BasicUtils.assertNotNull("sourceDesc", sourceDesc);
        BasicUtils.assertNotNull("targetFile", targetFile);
        this.name = name;
        this.type = type;
        this.version = version;
        this.config = ConfigFactory.empty()
                .withValue(ENVELOPE_NAME_KEY, ConfigValueFactory.fromAnyRef(name))
                .withValue(ENVELOPE_TYPE_KEY, ConfigValueFactory.fromAnyRef(type))
                .withValue(ENVELOPE_VERSION_KEY, ConfigValueFactory.fromAnyRef(version))
                .withValue(ConfigUtils.appendToPath(ENVELOPE_CONFIG_KEY, rootObject), payload);
        this.targetFile = targetFile;
        this.sourceDesc = sourceDesc;
        try (final StringWriter stringWriter = new StringWriter()) {
            ConfigUtils.renderConfig(this.config, stringWriter);
            stringWriter.flush();
            this.rawConfig = stringWriter.toString();
        } catch (final IOException ex) {
            throw new InternalErrorException(
                    NodeInstallMessageBundle.CONFIG_INSTANCE_INFO_WRITE_ERROR, ex);
        }
    }

    /**
     * Reads a configuration file, substitutes svars, then parses and validates it. The target is
     * the file's bare name inside configFolder, so the folders of the source path are dropped.
     * write() emits the substituted text, not the file's original text.
     */
    ConfigInstanceInfo(final Path configFile,
            final Properties svars,
            final Path configFolder,
            final boolean bootstrap)
            throws ConfigException, ValidationException, IOException {
        BasicUtils.assertNotNull("configFile", configFile);
        BasicUtils.assertNotNull("svars", svars);
        BasicUtils.assertNotNull("configFolder", configFolder);

        final String sourceDesc = configFile.toString();
        String configStr;
        try (final BufferedReader fileReader = Files.newBufferedReader(configFile)) {
            configStr = readAndSubstituteInput(fileReader, sourceDesc, svars);
        }
        final Config config = parseConfig(configStr, configFile.toString(),
                NodeInstallMessageBundle.CONFIG_INSTANCE_INFO_NODE_DEPLOY_DESC, bootstrap);
        this.name = getConfigName(config);
        this.type = getConfigType(config);
        this.version = getConfigVersion(config);
        this.config = config;
        this.targetFile = configFolder.resolve(configFile.getFileName());
        this.sourceDesc = sourceDesc;
        this.rawConfig = configStr;
    }

    /**
     * Reads one archive entry. Only the archive's name is used, to build a source description such
     * as app.zip:conf/a.conf. The target keeps the entry's relative path under configFolder, after
     * a check that the path stays inside that folder.
     */
    ConfigInstanceInfo(final ZipFile appArchiveZipFile,
            final Reader reader,
            final Properties svars,
            final Path configFolder,
            final String entName,
            final boolean bootstrap)
            throws ConfigException, ValidationException, IOException {
        BasicUtils.assertNotNull("appArchiveZipFile", appArchiveZipFile);
        BasicUtils.assertNotNull("reader", reader);
        BasicUtils.assertNotNull("svars", svars);
        BasicUtils.assertNotNull("configFolder", configFolder);
        BasicUtils.assertNotNull("entName", entName);

        final String sourceDesc = appArchiveZipFile.getName() + ':' + entName;
        final String configStr = readAndSubstituteInput(reader, sourceDesc, svars);
        final Config config = parseConfig(configStr, sourceDesc,
                NodeInstallMessageBundle.CONFIG_INSTANCE_INFO_APP_ARCHIVE_DESC, bootstrap);
        this.name = getConfigName(config);
        this.type = getConfigType(config);
        this.version = getConfigVersion(config);
        this.config = config;
        this.targetFile = resolveWithinFolder(configFolder, entName);
        this.sourceDesc = sourceDesc;
        this.rawConfig = configStr;
    }

    /**
     * Handles configuration shipped in a fragment. The target is the source path itself, so
     * write() replaces that file with the substituted text. A null set of engine names leaves the
     * default set empty.
     */
    ConfigInstanceInfo(final Path sourceFileName,
            final Properties svars,
            final String sourceDesc,
            final boolean bootstrap,
            final Set<String> defaultAssociatedEngineNames)
            throws ConfigException, ValidationException, IOException {
        BasicUtils.assertNotNull("sourceFileName", sourceFileName);
        BasicUtils.assertNotNull("svars", svars);
        BasicUtils.assertNotNull("sourceDesc", sourceDesc);
        String configStr;
        try (final BufferedReader fileReader = Files.newBufferedReader(sourceFileName)) {
            configStr = readAndSubstituteInput(fileReader, sourceDesc, svars);
        }
        final Config config = parseConfig(configStr, sourceDesc,
                NodeInstallMessageBundle.CONFIG_INSTANCE_INFO_FRAGMENT_ARCHIVE_DESC, bootstrap);
        this.name = getConfigName(config);
        this.type = getConfigType(config);
        this.version = getConfigVersion(config);
        this.config = config;
        this.targetFile = sourceFileName;
        this.sourceDesc = sourceDesc;
        this.rawConfig = configStr;
        if (defaultAssociatedEngineNames != null) {
            this.defaultAssociatedEngineNames.addAll(defaultAssociatedEngineNames);
        }
    }

    /**
     * Handles configuration given as text. The target name is built from the parsed name, type and
     * version; for example, name a/b, type t and version 1.0 give a%2fb-t-1.0.conf inside
     * configFolder.
     */
    ConfigInstanceInfo(final String configStr,
            final Properties svars,
            final Path configFolder,
            final String sourceDesc,
            final boolean bootstrap,
            final Set<String> defaultAssociatedEngineNames)
            throws ConfigException, ValidationException, IOException {
        BasicUtils.assertNotNull("configStr", configStr);
        BasicUtils.assertNotNull("svars", svars);
        BasicUtils.assertNotNull("configFolder", configFolder);
        BasicUtils.assertNotNull("sourceDesc", sourceDesc);
        String substitutedStr;
        try (final StringReader stringReader = new StringReader(configStr)) {
            substitutedStr = readAndSubstituteInput(stringReader, sourceDesc, svars);
        }
        final Config config = parseConfig(substitutedStr, sourceDesc,
                NodeInstallMessageBundle.CONFIG_INSTANCE_INFO_NODE_DEPLOY_DESC, bootstrap);
        this.name = getConfigName(config);
        this.type = getConfigType(config);
        this.version = getConfigVersion(config);
        this.config = config;
        final String configFileName = sanitizeAsFileName(MessageFormat.format("{0}-{1}-{2}.conf",
                this.name,
                this.type,
                this.version));
        this.targetFile = configFolder.resolve(configFileName);
        this.sourceDesc = sourceDesc;
        this.rawConfig = substitutedStr;
        if (defaultAssociatedEngineNames != null) {
            this.defaultAssociatedEngineNames.addAll(defaultAssociatedEngineNames);
        }
    }

    /**
     * Parses the text as HOCON, with includes handled by a DisabledIncluder built from the source
     * description and flavor, then validates it. The default schema is required for application
     * and node deploy types, and for engine config types outside bootstrap. It is not required
     * when there is no type, or for an engine config type during bootstrap. Any validation error
     * is thrown, so the returned Config has passed validation.
     */
    private static Config parseConfig(final String sourceStr,
            final String sourceDesc,
            final String sourceFlavor,
            final boolean bootstrap)
            throws ConfigException, ValidationException, IOException {
        BasicUtils.assertNotNull("sourceStr", sourceStr);
        BasicUtils.assertNotNull("sourceDesc", sourceDesc);
        BasicUtils.assertNotNull("sourceFlavor", sourceFlavor);
        final ConfigParseOptions cpo = ConfigUtils.defaultConfigParseOptions(
                ConfigSyntax.CONF,
                new ConfigUtils.DisabledIncluder(sourceDesc, sourceFlavor),
                sourceDesc);
        try (final StringReader stringReader = new StringReader(sourceStr)) {
            final Config config = ConfigUtils.parseReader(stringReader, cpo);
            final String configType = getConfigType(config);
            final boolean schemaRequired = (configType != null)
                    && (AppDefinitionInfo.isAppConfigType(configType)
                    || NodeDeployConfigInfo.isNodeDeployConfigType(configType)
                    || (!bootstrap && FragmentInfo.isConfigTypeForEngineConfig(configType)));
            final ValidationResult result = new Validator()
                    .setRequireDefaultSchema(schemaRequired).validate(config);
            if (result.hasErrors()) {
                throw result.toException();
            }
            return config;
        }
    }

    /**
     * Pulls all text through a SubstitutingReader in 8192-char chunks until read returns zero or
     * less, and returns the whole substituted text. The try closes both the reader and the writer.
     */
    private static String readAndSubstituteInput(final Reader reader,
            final String sourceDesc,
            final Properties svars)
            throws ValidationException, IOException {
        BasicUtils.assertNotNull("reader", reader);
        BasicUtils.assertNotNull("sourceDesc", sourceDesc);
        BasicUtils.assertNotNull("svars", svars);
        try (final SubstitutingReader substitutingReader =
                new SubstitutingReader(reader, svars, sourceDesc);
                final StringWriter stringWriter = new StringWriter()) {
            final char[] buf = new char[8192];
            int n;
            while ((n = substitutingReader.read(buf, 0, buf.length)) > 0) {
                stringWriter.write(buf, 0, n);
            }
            return stringWriter.toString();
        }
    }

    /**
     * Resolves an archive entry name inside folder after normalizing both, so dot-dot parts cannot
     * leave the folder. For example, conf/../a.conf is accepted as a.conf, while ../a.conf is
     * rejected. An empty name or "." is also rejected, because it resolves to the folder itself.
     * The result is rebuilt from the original folder, so a relative folder gives a relative path.
     */
    private static Path resolveWithinFolder(final Path folder, final String entName)
            throws IOException {
        final Path base = folder.toAbsolutePath().normalize();
        final Path resolved = base.resolve(entName).normalize();
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new IOException(MessageFormat.format(
                    "archive entry \"{0}\" does not resolve to a file within \"{1}\"",
                    entName, folder));
        }
        return folder.resolve(base.relativize(resolved));
    }

    /**
     * Replaces each separator and each percent sign with % and its lowercase hex code: / becomes
     * %2f, \ becomes %5c and % becomes %25. Escaping % as well keeps a name that already held %2f
     * distinct from one that held /.
     */
    private static String sanitizeAsFileName(final String fileName) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fileName.length(); i += 1) {
            final char c = fileName.charAt(i);
            if ((c == '/') || (c == '\\') || (c == '%')) {
                sb.append('%');
                sb.append(Integer.toHexString(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Formats name, type, version and source description through the bundle's description pattern,
     * for use in messages.
     */
    @Override
    public String toString() {
        return MessageFormat.format(NodeInstallMessageBundle.CONFIG_INSTANCE_INFO_CONFIG_DESC,
                this.name,
                this.type,
                this.version,
                this.sourceDesc);
    }

    /**
     * Returns a read-only view of the inherited engine names.
     */
    Set<String> getDefaultAssociatedEngineNames() {
        return Collections.unmodifiableSet(this.defaultAssociatedEngineNames);
    }

    Path getTargetFile() {
        return targetFile;
    }

    String getSourceDesc() {
        return sourceDesc;
    }

    String getName() {
        return name;
    }

    String getType() {
        return type;
    }

    String getVersion() {
        return version;
    }

    Config getConfig() {
        return config;
    }

    /**
     * Writes rawConfig as UTF-8 to targetFile, creating it or truncating an existing file. The
     * parent folder must already exist.
     */
    void write()
            throws IOException {
        try (final BufferedWriter writer = Files.newBufferedWriter(this.targetFile,
                Charset.forName("UTF-8"))) {
            writer.write(this.rawConfig);
            writer.flush();
        }
    }

    /**
     * Decides whether this configuration applies to engineName. The first root object whose
     * payload has associatedWithEngines decides on its own. Each entry is a regular expression
     * that must match the whole name, so engine.* matches engine1 but engine does not. An empty
     * list matches nothing.
     */
    boolean hasAffinityWith(final String engineName, final String... rootObjects) {
        BasicUtils.assertNotNull("engineName", engineName);
        String matchingAffinityPath = null;
        for (final String rootObject : rootObjects) {
            final String affinityPath = ConfigUtils.appendToPath(
                    ENVELOPE_CONFIG_KEY, rootObject, ENGINE_AFFINITY_KEY);
            if (config.hasPath(affinityPath)) {
                matchingAffinityPath = affinityPath;
                break;
            }
        }
        if (matchingAffinityPath != null) {
            // Config has 'associatedWithEngines' list,... Pass unconditionally if engine name
            // matches any of the regex strings in that list...
            for (final String associatedWithEngine : config.getStringList(matchingAffinityPath)) {
                if (Pattern.matches(associatedWithEngine, engineName)) {
                    return true;
                }
            }
            return false;
        }
        if (this.defaultAssociatedEngineNames.size() == 0) {
            // Config has no 'associatedWithEngines' list, and there is no list from a higher level
            // objects in the hierarchy... Pass unconditionally...
            return true;
        }
        // Config has no 'associatedWithEngines' list, but a list was provided from a higher
        // level object in the hierarchy... Pass if engine name appears within that higher-level
        // list...
        return this.defaultAssociatedEngineNames.contains(engineName);
    }

    /**
     * Returns the payload under the first listed root object present in the envelope. Returns null
     * when none is present or no root objects are given.
     */
    static Config getConfigContent(final Config config, final String... rootObjects) {
        BasicUtils.assertNotNull("config", config);
        for (final String rootObject : rootObjects) {
            final String contentPath = ConfigUtils.appendToPath(ENVELOPE_CONFIG_KEY, rootObject);
            if (config.hasPath(contentPath)) {
                return config.getConfig(contentPath);
            }
        }
        return null;
    }

    /**
     * These envelope readers return null when the key is absent instead of throwing. parseConfig
     * relies on a null type to skip the default schema requirement.
     */
    static String getConfigVersion(final Config config) {
        BasicUtils.assertNotNull("config", config);
        if (config.hasPath(ENVELOPE_VERSION_KEY)) {
            return config.getString(ENVELOPE_VERSION_KEY);
        }
        return null;
    }

    static String getConfigType(final Config config) {
        BasicUtils.assertNotNull("config", config);
        if (config.hasPath(ENVELOPE_TYPE_KEY)) {
            return config.getString(ENVELOPE_TYPE_KEY);
        }
        return null;
    }

    static String getConfigName(final Config config) {
        BasicUtils.assertNotNull("config", config);
        if (config.hasPath(ENVELOPE_NAME_KEY)) {
            return config.getString(ENVELOPE_NAME_KEY);
        }
        return null;
    }
}

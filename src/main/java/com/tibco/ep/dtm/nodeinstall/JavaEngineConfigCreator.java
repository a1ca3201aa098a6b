/*
 * Gathers an engine's launch settings in a CreatorInfo and renders them with the Typesafe Config
 * library into engine.kds in the engine instance folder, after a few comment header lines.
 * Subclasses fill the CreatorInfo and implement create(). The shared create(Path) first checks
 * that every archive class path entry exists, then writes the file.
 */
package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigValueFactory;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes an engine's settings file: what the node start needs to run the engine as a JVM, its
 * class path, main class, JVM arguments, system properties and native library path.
 */
abstract class JavaEngineConfigCreator {

    /** The characters that separate the entries of a path list inside a property list. */
    static final String RESERVED_CHARS_PATHLIST_PROPERTYLIST = File.pathSeparator + ",";

    /** The characters that separate the entries of a path list. */
    static final String RESERVED_CHARS_PATHLIST_FIELD = File.pathSeparator;

    private static final String KDS_FILE_NAME = "engine.kds";

    /**
     * What the settings file holds.
     */
    static class CreatorInfo {
        Path engineInstanceFolder;
        String engineName;
        String fragmentType;
        String fragmentID;
        String fragmentVersion;
        String mainMethodName;
        String buildType;
        String jvmSchedulerPolicy;
        /**
         * -1 marks an unset priority or timer; unlike null strings these ints are never dropped
         * from the written file.
         */
        int jvmSchedulerPriority = -1;
        int shutdownTimerSeconds = -1;
        final List<String> jvmArgs = new ArrayList<>();
        /**
         * A LinkedHashMap keeps the properties in the order they were added.
         */
        final Map<String, String> systemProperties = new LinkedHashMap<>();
        final List<String> externalNativeLibraryPath = new ArrayList<>();
        final List<String> externalClassPath = new ArrayList<>();
        /**
         * Each archive path is one string of entries joined by the path separator, where a
         * separator inside an entry is escaped with a backslash; create(Path) splits and unescapes
         * it on that basis.
         */
        String archiveContributedNativeLibraryPath;
        String archiveContributedJavaClassPath;
    }

    private final CreatorInfo creatorInfo;

    JavaEngineConfigCreator(CreatorInfo creatorInfo) {
        this.creatorInfo = creatorInfo;
    }

    CreatorInfo getCreatorInfo() {
        return creatorInfo;
    }

    /**
     * Writes the settings file.
     */
    protected abstract void create() throws IOException, ValidationException;

    /**
     * @return the settings file of the engine whose instance folder is given
     */
    static Path getKDSFilePath(Path engineInstanceFolder) {
        return engineInstanceFolder.resolve(KDS_FILE_NAME);
    }

    /**
     * @return the canonical path, with each reserved character escaped by a backslash
     */
    static String canonicalizeAndQuote(Path path, String reservedChars) throws IOException {
        // getCanonicalPath resolves the path against the file system and can throw IOException;
        // each reserved character then gets a backslash before it, e.g. with reserved ":," the
        // path /a:b,c becomes /a\:b\,c.
        String canonical = path.toFile().getCanonicalPath();
        StringBuilder quoted = new StringBuilder();
        for (char c : canonical.toCharArray()) {
            if (reservedChars.indexOf(c) >= 0) {
                quoted.append('\\');
            }
            quoted.append(c);
        }
        return quoted.toString();
    }

    /**
     * Writes the settings file, after checking that every archive class path entry exists.
     */
    protected void create(Path kdsFile) throws IOException, ValidationException {
        CreatorInfo info = creatorInfo;
        if (info.archiveContributedJavaClassPath != null) {
            // The lookbehind splits only at separators that have no backslash before them, so an
            // escaped one stays inside its entry, e.g. /x\:y:/z splits into /x\:y and /z where the
            // separator is a colon.
            for (String entry : info.archiveContributedJavaClassPath.split("(?<!\\\\)" + File.pathSeparator)) {
                // Backslashes are stripped to undo the escaping before the existence check; the
                // error message shows the entry still escaped.
                if (!Files.exists(Path.of(entry.replace("\\", "")))) {
                    throw new ValidationException(MessageFormat.format(
                            NodeInstallMessageBundle.JAVA_ENGINE_CONFIG_CREATOR_MISSING_PATH_ELT, info.engineName, entry));
                }
            }
        }
        Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("name", info.engineName);
        settings.put("fragmentType", info.fragmentType);
        settings.put("fragmentIdentifier", info.fragmentID);
        settings.put("fragmentVersion", info.fragmentVersion);
        settings.put("mainClass", info.mainMethodName);
        settings.put("buildType", info.buildType);
        // Archive entries come first, then the external ones, joined by the platform path
        // separator.
        settings.put("classPath", join(info.archiveContributedJavaClassPath, info.externalClassPath));
        settings.put("nativeLibraryPath", join(info.archiveContributedNativeLibraryPath, info.externalNativeLibraryPath));
        settings.put("jvmArgs", info.jvmArgs);
        settings.put("systemProperties", info.systemProperties);
        settings.put("schedulerPolicy", info.jvmSchedulerPolicy);
        settings.put("schedulerPriority", info.jvmSchedulerPriority);
        settings.put("shutdownTimerSeconds", info.shutdownTimerSeconds);
        // Null strings are dropped, so unset keys are left out instead of being written as null;
        // the lists, the map and the ints always remain.
        settings.values().removeIf(value -> value == null);
        // The instance folder is created when absent, and newBufferedWriter overwrites any
        // existing settings file.
        Files.createDirectories(kdsFile.getParent());
        try (Writer writer = Files.newBufferedWriter(kdsFile, StandardCharsets.UTF_8)) {
            writer.write("// " + NodeInstallMessageBundle.KDS_WRITER_HEADER_GENERATED_SPEC_DESC + "\n");
            writer.write("// " + MessageFormat.format(NodeInstallMessageBundle.KDS_WRITER_HEADER_FRAGMENT_TYPE_DESC,
                    info.fragmentType) + "\n");
            writer.write("// " + MessageFormat.format(NodeInstallMessageBundle.KDS_WRITER_HEADER_FRAGMENT_ID_DESC,
                    info.fragmentID, info.fragmentVersion) + "\n");
            writer.write("// " + MessageFormat.format(NodeInstallMessageBundle.KDS_WRITER_HEADER_CONFIG_ID_DESC,
                    info.engineName) + "\n");
            // Rendered in HOCON rather than JSON, without origin or comment text, so the file
            // holds only the header lines and the settings.
            writer.write(ConfigValueFactory.fromMap(settings).render(
                    ConfigRenderOptions.defaults().setOriginComments(false).setComments(false).setJson(false)));
        }
    }

    private static String join(String archivePath, List<String> externalPath) {
        List<String> entries = new ArrayList<>();
        // A null or empty archive path adds no entry and so no leading separator, e.g. a null
        // archive path with external [/e1, /e2] gives /e1:/e2 on Unix, and nothing at all gives
        // the empty string.
        if (archivePath != null && !archivePath.isEmpty()) {
            entries.add(archivePath);
        }
        entries.addAll(externalPath);
        return String.join(File.pathSeparator, entries);
    }
}

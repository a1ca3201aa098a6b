/*
 * Describes one fragment archive: it reads and checks the type and identifier from the manifest,
 * and later install steps set its dependency graph, engine runnability and unpack folder through
 * setters. The path methods walk that graph depth first, each fragment before its dependencies,
 * and then append the application archive's own paths. The result is one ordered list without
 * duplicates that an engine can use directly. State set after construction starts out as an empty
 * list, false and null.
 */
package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

/**
 * A fragment archive: its identity from the manifest, the fragments it depends on, and where it
 * was unpacked.
 */
class FragmentInfo extends ArchiveInfo {

    static final String MANIFEST_FRAGMENT_TYPE_PROPERTY = "TIBCO-EP-Fragment-Type";
    static final String MANIFEST_FRAGMENT_ID_PROPERTY = "TIBCO-EP-Fragment-Identifier";
    static final String MANIFEST_FRAGMENT_VERSION_PROPERTY = "TIBCO-EP-Fragment-Version";

    /** The configuration type whose configurations set up an engine's JVM. */
    static final String CONFIG_TYPE_ENGINE = "com.tibco.ep.dtm.configuration.engine";

    /**
     * matches() must cover the whole string, so only ep-application or ep-, lowercase letters,
     * -fragment is accepted, e.g. ep-java-fragment.
     */
    private static final Pattern FRAGMENT_TYPE = Pattern.compile("ep-application|ep-[a-z]+-fragment");
    /**
     * Identifiers may hold only letters, digits, underscore, dot and hyphen, so a value containing
     * a space or a slash is rejected.
     */
    private static final Pattern FRAGMENT_ID = Pattern.compile("[A-Za-z0-9_.-]+");

    private final String location;
    private final String type;
    private final String id;
    private final String version;
    private final AppArchiveInfo appArchiveInfo;
    /**
     * Starts empty rather than null, so collect can iterate it before dependencies are set; the
     * setter replaces the list without copying it.
     */
    private List<FragmentInfo> dependentFragments = new ArrayList<>();
    private boolean runnableByEngine;
    private Path fragmentFolder;

    /**
     * @param location the fragment's entry in its owner, or the application archive's file
     * @param appArchiveInfo the application, or null for the application archive itself
     */
    FragmentInfo(String location, Manifest manifest, ArchiveInfo owningArchiveInfo, AppArchiveInfo appArchiveInfo)
            throws ValidationException {
        // The superclass is built first, so getSourceDesc is available to the validation messages
        // below.
        super(manifest, owningArchiveInfo, location);
        this.location = location;
        this.appArchiveInfo = appArchiveInfo;
        // Type and identifier are required and trimmed, so the patterns below see no surrounding
        // whitespace; a missing version becomes the empty string instead of null.
        this.type = required(manifest, MANIFEST_FRAGMENT_TYPE_PROPERTY);
        this.id = required(manifest, MANIFEST_FRAGMENT_ID_PROPERTY);
        String manifestVersion = manifest.getMainAttributes().getValue(MANIFEST_FRAGMENT_VERSION_PROPERTY);
        this.version = manifestVersion == null ? "" : manifestVersion;
        if (!FRAGMENT_TYPE.matcher(type).matches()) {
            throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.FRAGMENT_INFO_INVALID_FRAGMENT_TYPE,
                    getSourceDesc(), type));
        }
        if (!FRAGMENT_ID.matcher(id).matches()) {
            throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.FRAGMENT_INFO_INVALID_FRAGMENT_ID,
                    getSourceDesc(), id));
        }
    }

    private String required(Manifest manifest, String property) throws ValidationException {
        String value = manifest.getMainAttributes().getValue(property);
        // A blank value counts as missing, so a property holding only spaces fails the same way as
        // an absent one.
        if (value == null || value.isBlank()) {
            throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.FRAGMENT_INFO_MISSING_REQUIRED_PROP,
                    getSourceDesc(), property));
        }
        return value.trim();
    }

    /**
     * @return whether configurations of the type set up an engine's JVM
     */
    static boolean isConfigTypeForEngineConfig(String configType) {
        return CONFIG_TYPE_ENGINE.equals(configType);
    }

    String getType() {
        return type;
    }

    String getID() {
        return id;
    }

    String getVersion() {
        return version;
    }

    String getLocation() {
        return location;
    }

    List<FragmentInfo> getDependentFragments() {
        return dependentFragments;
    }

    void setDependentFragments(List<FragmentInfo> dependentFragments) {
        this.dependentFragments = dependentFragments;
    }

    /**
     * @return whether the application archive itself holds this fragment
     */
    boolean isOwnedByApplication() {
        // True when any entry returned by getOwningArchiveInfo is an AppArchiveInfo.
        return getOwningArchiveInfo().stream().anyMatch(owner -> owner instanceof AppArchiveInfo);
    }

    boolean isRunnableByEngine() {
        return runnableByEngine;
    }

    void setRunnableByEngine(boolean runnableByEngine) {
        this.runnableByEngine = runnableByEngine;
    }

    Path getFragmentFolder() {
        return fragmentFolder;
    }

    void setFragmentFolder(Path fragmentFolder) {
        this.fragmentFolder = fragmentFolder;
    }

    /**
     * @return the resolved class path of this fragment, then of the fragments it depends on
     */
    Path[] getFragmentAndDependenciesResolvedClassPath() {
        // A LinkedHashSet keeps first-seen order and drops a path that two fragments share.
        Set<Path> paths = new LinkedHashSet<>();
        collect(this, paths, false, new LinkedHashSet<>());
        return paths.toArray(new Path[0]);
    }

    /**
     * @return the class path an engine running this fragment needs: the fragment's, its
     *         dependencies' and the application's
     */
    Path[] getFullResolvedClassPath() {
        // The application's paths go last, and any already present are not repeated, e.g. fragment
        // paths [a, b] plus application paths [b, c] give [a, b, c].
        Set<Path> paths = new LinkedHashSet<>(List.of(getFragmentAndDependenciesResolvedClassPath()));
        // A null application (when this is the application archive itself) or a null class path
        // adds nothing.
        if (appArchiveInfo != null && appArchiveInfo.getResolvedClassPath() != null) {
            paths.addAll(List.of(appArchiveInfo.getResolvedClassPath()));
        }
        return paths.toArray(new Path[0]);
    }

    /**
     * @return the unpacked native library folders of the fragment, its dependencies and the
     *         application
     */
    Path[] getFullUnpackedNativeLibraryPath() {
        Set<Path> paths = new LinkedHashSet<>();
        collect(this, paths, true, new LinkedHashSet<>());
        if (appArchiveInfo != null && appArchiveInfo.getUnpackedNativeLibraryPath() != null) {
            paths.addAll(List.of(appArchiveInfo.getUnpackedNativeLibraryPath()));
        }
        return paths.toArray(new Path[0]);
    }

    private static void collect(FragmentInfo fragment, Set<Path> paths, boolean nativePaths, Set<String> seen) {
        // seen is keyed by fragment identifier, so a fragment reached twice, or through a
        // dependency cycle, is visited once and the recursion ends.
        if (!seen.add(fragment.getID())) {
            return;
        }
        // One walk serves both callers: the flag picks native library folders or class path
        // entries.
        Path[] own = nativePaths ? fragment.getUnpackedNativeLibraryPath() : fragment.getResolvedClassPath();
        if (own != null) {
            paths.addAll(List.of(own));
        }
        // A fragment's own entries come before its dependencies', and each dependency's subtree is
        // finished before the next one starts.
        for (FragmentInfo dependent : fragment.getDependentFragments()) {
            collect(dependent, paths, nativePaths, seen);
        }
    }
}

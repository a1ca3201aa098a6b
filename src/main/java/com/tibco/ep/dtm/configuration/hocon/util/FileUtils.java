/*
 * Holds static helpers for reading path lists from jar manifests, removing directory trees and
 * writing paths with forward slashes.
 */
package com.tibco.ep.dtm.configuration.hocon.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * Shared file and manifest handling.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * @return the manifest's Class-Path entries, never null
     */
    public static String[] getManifestClassPath(Manifest manifest) {
        return getManifestPath(manifest, Attributes.Name.CLASS_PATH.toString());
    }

    /**
     * @return the space-separated entries of a manifest attribute, never null
     */
    public static String[] getManifestPath(Manifest manifest, String attribute) {
        String value = manifest == null ? null : manifest.getMainAttributes().getValue(attribute);
        // A null manifest or a missing or blank attribute gives an empty array; otherwise runs of
        // whitespace separate entries, so " a.jar  b.jar " gives a.jar and b.jar.
        return value == null || value.isBlank() ? new String[0] : value.trim().split("\\s+");
    }

    /**
     * Removes a file, or a folder with all it holds.
     */
    public static void removeAll(Path path) throws IOException {
        try (Stream<Path> paths = Files.walk(path)) {
            // Reverse order puts each child before its parent directory, which must be empty
            // before Files.delete can remove it; the first failed delete stops the walk and leaves
            // the remaining files in place.
            for (Path each : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(each);
            }
        }
    }

    public static String toForwardSlashPath(Path path) {
        // On platforms whose separator is already a slash, the text is returned unchanged.
        return path.toString().replace(File.separatorChar, '/');
    }
}

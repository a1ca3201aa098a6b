/*
 * Holds static helpers with no state: a null check, a key-sorted copy of a configuration object,
 * the platform code used to name native libraries, and the default substitution variables for a
 * node.
 */
package com.tibco.ep.dtm.configuration.hocon.util;

import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Small shared checks and facts.
 */
public final class BasicUtils {

    private BasicUtils() {
    }

    /**
     * @return the value
     * @throws IllegalArgumentException when the value is null
     */
    public static <T> T assertNotNull(String name, T value) {
        if (value == null) {
            // The message names the argument, as in "schema must not be null".
            throw new IllegalArgumentException(name + " must not be null");
        }
        return value;
    }

    /**
     * @return the object's entries sorted by key
     */
    public static Map<String, ConfigValue> predictableOrder(ConfigObject object) {
        // Returns a new TreeMap copy in natural string order, so iterating it does not depend on
        // the object's own ordering.
        return new TreeMap<>(object);
    }

    /**
     * @return the code of this machine's operating system and processor, as native libraries are
     *         named: linux_x86_64, linux_aarch64, macos_x86_64 or windows_x86_64
     */
    public static String getDTMOSCode() {
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
        // Any operating system name not starting with windows or mac is treated as linux.
        String family = os.startsWith("windows") ? "windows" : os.startsWith("mac") ? "macos" : "linux";
        // Only amd64 is renamed, to x86_64; any other architecture passes through lowercased, so
        // macOS on aarch64 gives macos_aarch64.
        return family + "_" + (arch.equals("amd64") || arch.equals("x86_64") ? "x86_64" : arch);
    }

    /**
     * @return the codes of the native libraries this machine can load
     */
    public static List<String> getDTMOSCodes() {
        // Always a single code, this machine's own, in an immutable list.
        return List.of(getDTMOSCode());
    }

    /**
     * @return the substitution variables every configuration of a node may use
     */
    public static Properties getDefaultProperties(String nodeName) {
        Properties properties = new Properties();
        // Properties refuses null values, so a null nodeName throws here.
        properties.setProperty("EP_NODE_NAME", nodeName);
        return properties;
    }
}

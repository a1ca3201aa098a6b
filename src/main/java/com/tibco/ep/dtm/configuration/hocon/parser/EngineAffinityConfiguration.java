/*
 * Decides which engines a configuration reaches, and counts how many configurations of one class
 * would reach the running engine once a version change completes. appliesToEngine tests the engine
 * name against each pattern. checkEngineCardinality builds the list of versions that would be
 * active after the change, passes every configuration of the class through appliesToEngine, and
 * checks the total against the bounds.
 */
package com.tibco.ep.dtm.configuration.hocon.parser;

import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.ConfigurationService;
import com.kabira.platform.switchconfig.Version;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A configuration that applies to some engines of a node: those whose whole name matches one of
 * the regular expressions of associatedWithEngines, or every engine when it is not given.
 */
public abstract class EngineAffinityConfiguration extends Configuration {

    /**
     * Each entry is a regular expression compiled on every check; null leaves the configuration
     * unrestricted.
     */
    public String[] associatedWithEngines;

    /**
     * @return whether this configuration applies to the engine
     */
    public boolean appliesToEngine(String engineName) {
        // Only null means every engine; an empty array matches no engine and returns false.
        if (associatedWithEngines == null) {
            return true;
        }
        for (String pattern : associatedWithEngines) {
            // Pattern.matches needs the whole name to match, so pattern "A" does not match engine
            // "A1" but "A.*" does.
            if (Pattern.matches(pattern, engineName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the configurations of a class that apply to this engine, in the active versions less
     * the one being replaced, and in the new version.
     *
     * @param minimum the fewest allowed, or null
     * @param maximum the most allowed, or null
     * @throws ConfigurationException when the count is out of bounds
     */
    public static void checkEngineCardinality(Class<? extends EngineAffinityConfiguration> configurationClass,
            Integer minimum, Integer maximum, Version version, Version replaced) throws ConfigurationException {
        String engineName = System.getProperty("com.kabira.platform.engine.name");
        List<Version> versions = new ArrayList<>(ConfigurationService.getActiveVersions());
        // Removes the first equal entry, so a null or inactive replaced version removes nothing.
        versions.remove(replaced);
        versions.add(version);
        int count = 0;
        for (Version each : versions) {
            for (Config config : each.getConfigs()) {
                if (configurationClass.isInstance(config)
                        && ((EngineAffinityConfiguration) config).appliesToEngine(engineName)) {
                    count++;
                }
            }
        }
        // Either bound may be null and is then unchecked. With minimum 1, maximum null and a count
        // of 0, the message ends "at least 1 allowed".
        if ((minimum != null && count < minimum) || (maximum != null && count > maximum)) {
            throw new ConfigurationException(String.format("%d %s configurations apply to engine %s; %s allowed", count,
                    configurationClass.getSimpleName(), engineName, minimum == null ? "at most " + maximum
                            : maximum == null ? "at least " + minimum : "from " + minimum + " to " + maximum));
        }
    }
}

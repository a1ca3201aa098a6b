/*
 * Builds the CreatorInfo for a bootstrap Java engine from the engine's fragment, its ordered list
 * of engine configurations and an optional application definition, and hands it to
 * JavaEngineConfigCreator. The configs are read in list order, so later configs replace scalar JVM
 * settings and system properties, while JVM arguments accumulate. External native library and
 * class path entries are gathered from the list in reverse. The fragment's own native library and
 * class path entries are quoted and joined with the platform path separator. create() then writes
 * the result to the path getKDSFilePath gives for the engine instance folder.
 */
package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigUtil;
import com.typesafe.config.ConfigValue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BootstrapJavaEngineConfigCreator extends JavaEngineConfigCreator {
    private static final Logger DEBUG_LOGGER = LoggerFactory
            .getLogger(BootstrapJavaEngineConfigCreator.class);

    /**
     * The superclass constructor must be called first, so all reading of the inputs happens in the
     * static toCreatorInfo before the superclass sees the result.
     */
    BootstrapJavaEngineConfigCreator(final EngineInfo engineInfo,
            final List<Config> engineConfigs,
            final AppDefinitionInfo appDefinitionInfo)
            throws IOException, ConfigException {
        super(toCreatorInfo(engineInfo, engineConfigs, appDefinitionInfo));
    }

    /**
     * A null engineInfo or engineConfigs is rejected by the asserts. A null appDefinitionInfo is
     * allowed and leaves buildType null. The main method name comes from the fragment manifest's
     * Main-Class attribute and is null if the manifest lacks that attribute.
     */
    private static CreatorInfo toCreatorInfo(final EngineInfo engineInfo,
            final List<Config> engineConfigs,
            final AppDefinitionInfo appDefinitionInfo)
            throws IOException, ConfigException {
        BasicUtils.assertNotNull("engineInfo", engineInfo);
        BasicUtils.assertNotNull("engineConfigs", engineConfigs);

        final CreatorInfo info = new CreatorInfo();

        DEBUG_LOGGER.debug("setting up engine config creator properties for engine \"{}\"",
                engineInfo.getName());

        info.engineInstanceFolder = engineInfo.getInstanceFolder();
        info.engineName = engineInfo.getName();
        info.fragmentType = engineInfo.getFragmentInfo().getType();
        info.fragmentID = engineInfo.getFragmentInfo().getID();
        info.fragmentVersion = engineInfo.getFragmentInfo().getVersion();
        info.mainMethodName = engineInfo.getFragmentInfo().getManifest().getMainAttributes()
                .getValue(Attributes.Name.MAIN_CLASS);
        info.buildType = (appDefinitionInfo == null) ? null : appDefinitionInfo.getBuildType();

        // Each config with a jvm or jvmTuning section replaces all three scheduler and shutdown
        // settings, resetting any key it omits to null or -1. For example, a priority of 5 from
        // the first config becomes -1 if the second config has a jvm section without
        // schedulerPriority. Within one config, jvmTuning is read after jvm and so wins.
        for (final Config engineConfig : engineConfigs) {
            if (engineConfig.hasPath("jvm")) {
                if (engineConfig.hasPath("jvm.schedulerPolicy")) {
                    info.jvmSchedulerPolicy = engineConfig.getString("jvm.schedulerPolicy");
                } else {
                    info.jvmSchedulerPolicy = null;
                }
                if (engineConfig.hasPath("jvm.schedulerPriority")) {
                    info.jvmSchedulerPriority = engineConfig.getInt("jvm.schedulerPriority");
                } else {
                    info.jvmSchedulerPriority = -1;
                }
                if (engineConfig.hasPath("jvm.shutdownTimerSeconds")) {
                    info.shutdownTimerSeconds = engineConfig.getInt("jvm.shutdownTimerSeconds");
                } else {
                    info.shutdownTimerSeconds = -1;
                }
            }
            if (engineConfig.hasPath("jvmTuning")) {
                if (engineConfig.hasPath("jvmTuning.schedulerPolicy")) {
                    info.jvmSchedulerPolicy = engineConfig.getString("jvmTuning.schedulerPolicy");
                } else {
                    info.jvmSchedulerPolicy = null;
                }
                if (engineConfig.hasPath("jvmTuning.schedulerPriority")) {
                    info.jvmSchedulerPriority = engineConfig.getInt("jvmTuning.schedulerPriority");
                } else {
                    info.jvmSchedulerPriority = -1;
                }
                if (engineConfig.hasPath("jvmTuning.shutdownTimerSeconds")) {
                    info.shutdownTimerSeconds = engineConfig.getInt("jvmTuning.shutdownTimerSeconds");
                } else {
                    info.shutdownTimerSeconds = -1;
                }
            }
            // JVM arguments from every config are appended in list order, and duplicates are kept.
            if (engineConfig.hasPath("jvmArgs")) {
                info.jvmArgs.addAll(engineConfig.getStringList("jvmArgs"));
            }
            // A later config's value for the same property name replaces an earlier one.
            if (engineConfig.hasPath("systemProperties")) {
                final Config propsConfig = engineConfig.getObject("systemProperties").toConfig();
                for (final Map.Entry<String, ConfigValue> propEnt
                        : propsConfig.entrySet()) {
                    // Each leaf is one property named by its path without quotes, so an unquoted
                    // dotted key gives "a.b"; a number or boolean value is taken as its text.
                    info.systemProperties.put(String.join(".", ConfigUtil.splitPath(propEnt.getKey())),
                            String.valueOf(propEnt.getValue().unwrapped()));
                }
            }
        }

        // A reversed copy is used so that path entries from the last config come first while the
        // caller's list keeps its order. Within a config, native entries are added for each O/S
        // code that has a list, in the order getDTMOSCodes returns them.
        final List<Config> reversedConfigs = new ArrayList<>(engineConfigs);
        Collections.reverse(reversedConfigs);
        for (final Config engineConfig : reversedConfigs) {
            for (final String osCode : BasicUtils.getDTMOSCodes()) {
                final String path = ConfigUtils.appendToPath("externalNativeLibraryPath", osCode);
                if (engineConfig.hasPath(path)) {
                    for (final String externalNativeLibraryPathEntry : engineConfig.getStringList(path)) {
                        DEBUG_LOGGER.trace("adding external native library element \"{}\" for O/S type {}",
                                externalNativeLibraryPathEntry, osCode);
                        info.externalNativeLibraryPath.add(externalNativeLibraryPathEntry);
                    }
                }
            }
            if (engineConfig.hasPath("externalClassPath")) {
                for (final String externalClassPathEntry : engineConfig.getStringList("externalClassPath")) {
                    DEBUG_LOGGER.trace("external class path element \"{}\"", externalClassPathEntry);
                    info.externalClassPath.add(externalClassPathEntry);
                }
            }
        }

        // Each fragment native library folder is expanded into its platform-specific locations.
        // Each location is canonicalized and quoted against the property-list reserved characters,
        // then followed by the path separator, so locations x and y give "x:y:" on a ':' platform
        // before trimming.
        final StringBuilder sb = new StringBuilder();
        for (final Path nativeClassPathEntry : engineInfo.getFragmentInfo().getFullUnpackedNativeLibraryPath()) {
            for (final Path platformSpecific : NarSupport.getPlatformSpecificLocations(nativeClassPathEntry)) {
                final String canonicalizedEntry = canonicalizeAndQuote(platformSpecific,
                        RESERVED_CHARS_PATHLIST_PROPERTYLIST);
                DEBUG_LOGGER.trace("adding fragment-provided native library element \"{}\" for O/S type {}",
                        canonicalizedEntry, BasicUtils.getDTMOSCode());
                sb.append(canonicalizedEntry);
                sb.append(File.pathSeparatorChar);
            }
        }
        // When nothing was appended, archiveContributedNativeLibraryPath keeps its default.
        // Otherwise the trailing separator is cut off before the value is stored.
        if (sb.length() == 0) {
            DEBUG_LOGGER.trace("no fragment-provided Java native library path");
        } else {
            sb.setLength(sb.length() - 1);
            DEBUG_LOGGER.debug("fragment-provided Java native library path is \"{}\"", sb.toString());
            info.archiveContributedNativeLibraryPath = sb.toString();
        }

        // The builder is emptied and reused for the class path, whose entries are quoted against
        // the field reserved characters rather than the property-list set.
        sb.setLength(0);
        for (final Path classPathEntry : engineInfo.getFragmentInfo().getFullResolvedClassPath()) {
            final String canonicalizedEntry = canonicalizeAndQuote(classPathEntry, RESERVED_CHARS_PATHLIST_FIELD);
            DEBUG_LOGGER.trace("adding fragment-provided Java class path element \"{}\"", canonicalizedEntry);
            sb.append(canonicalizedEntry);
            sb.append(File.pathSeparatorChar);
        }

        // Drops the separator appended after the last class path entry.
        sb.setLength(sb.length() - 1);
        DEBUG_LOGGER.debug("fragment-provided Java class path is \"{}\"", sb.toString());
        info.archiveContributedJavaClassPath = sb.toString();

        return info;
    }

    /**
     * Writes the collected settings to the file that getKDSFilePath picks inside the engine
     * instance folder, using the creator info the constructor supplied.
     */
    protected void create() throws IOException, ValidationException {
        create(getKDSFilePath(getCreatorInfo().engineInstanceFolder));
    }
}

package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Class providing access to the ApplicationDefinition of a configuration.
 * 
 * <p>
 * Instances of this class are immutable.
 *
 */
class AppDefinitionInfo {    
    private static final String APP_DEFINITION_CLASS_NAME = "ApplicationDefinition";  //$NON-NLS-1$
    /**
     * Root path of the ApplicationDefinition object under the configuration section.
     */
    private static final String APP_DEFINITION_ROOT_PATH = ConfigUtils.appendToPath("configuration", APP_DEFINITION_CLASS_NAME);
    private static final String BUILD_TYPE_KEY = "buildType";
    private static final String CONFIG_TYPE_APP = "com.tibco.ep.dtm.configuration.application";
    private static final String DEFAULT_NODE_TYPE = "default";
    private static final String DESCRIPTION_KEY = "description";
    private static final Config EMPTY_CONFIG = ConfigFactory.empty();
    private static final String EXECUTION_KEY = "execution";
    private static final String FRAGMENT_DEFINITION_CLASS_NAME = "FragmentDefinition";  //$NON-NLS-1$
    private static final String FRAGMENT_DEFINITION_ROOT_PATH = ConfigUtils.appendToPath("configuration", FRAGMENT_DEFINITION_CLASS_NAME);
    private static final String FRAGMENTS_KEY = "fragments";
    private static final String NODE_TYPES_KEY = "nodeTypes";
    
    /**
     * Determine if the given configuration type is for application configurations.
     * 
     * @param configType The configuration type.
     * @return true if this are application configuration (i.e. contain an ApplicationDefinition).
     */
    static boolean isAppConfigType(String configType) {
        BasicUtils.assertNotNull("configType", configType);
        return configType.equals(CONFIG_TYPE_APP);
    }
    
    /**
     * Determine if the given configuration contains an ApplicationDefinition.
     * 
     * @param config The Config.
     * @return true if the configuration contains an ApplicationDefinition.
     */
    static boolean containsAppDefinitionObject(Config config) {
        BasicUtils.assertNotNull("config", config);
        return config.hasPath(APP_DEFINITION_ROOT_PATH);
    }
    
    /**
     * Determine if the given configuration contains an FragmentDefinition.
     * 
     * @param config The Config.
     * @return true if the configuration contains an FragmentDefinition.
     */
    static boolean containsFragmentDefinitionObject(Config config) {
        BasicUtils.assertNotNull("config", config);
        return config.hasPath(FRAGMENT_DEFINITION_ROOT_PATH);
    }
    
    private final ConfigInstanceInfo appDefinition;
        
	/**
	 * Construct a new instance encapsulating the ApplicationDefinition section of
	 * the given ConfigInstance inside an application or fragment archive.
	 * 
	 * <p>
	 * The parameter <code>appDefinition</code> may be null, in which case an
	 * empty instance is constructed. In this case the getter methods
	 * {@link #getAppDefinition()}, {@link #getAllowableFragmentIDs(String)},
	 * {@link #getAllNodeTypeFragmentIDs()} and {@link #getAppDescription()} provide
	 * default values allowing any fragment ID as well as completely defaulted build
	 * and execution configurations in the absence of their definition.
	 *
	 * @param appDefinition The configuration object. May be null.
	 */
    AppDefinitionInfo(ConfigInstanceInfo appDefinition) {
        this.appDefinition = appDefinition;
    }
    
    /**
     * Get the ApplicationDefinition section of the encapsulated configuration object.
     * 
     * @return The ApplicationDefinition section, or a section with default values if there is no
     *         ApplicationDefinition.
     */
    Config getAppDefinition() {
        // With no definition an empty Config is used, so every hasPath check below returns false
        // and the defaults apply.
        return appDefinition == null ? EMPTY_CONFIG : appDefinition.getConfig();
    }
    
    
    /**
     * Get the application description (as specified by the application developer).
     * 
     * @return The application description.
     */
    String getAppDescription() {
        // Returns null when no description is configured.
        final String descPath = ConfigUtils.appendToPath(APP_DEFINITION_ROOT_PATH, DESCRIPTION_KEY);
        if (getAppDefinition().hasPath(descPath)) {
            return getAppDefinition().getString(descPath);
        }
        return null;
    }
    
    /**
     * Get the build type.
     * 
     * @return The build type, or null if none is specified.
     */
    String getBuildType() {
        final String buildTypePath = ConfigUtils.appendToPath(APP_DEFINITION_ROOT_PATH, EXECUTION_KEY, BUILD_TYPE_KEY);
        if (getAppDefinition().hasPath(buildTypePath)) {
            return getAppDefinition().getString(buildTypePath);
        }
        return null;
    }
    
    /**
     * Determine whether the given node type has been allowed for this application/fragment.
     * 
     * @param nodeType The node type. If null the default node type is used.
     * @return true if this is an allowed node type for the application/fragment.
     */
    boolean isValidNodeType(String nodeType) {
        // A null node type and the default node type are always valid, even without a definition.
        // Any other type is valid only if it has its own section under the execution node types.
        return nodeType == null || nodeType.equals(DEFAULT_NODE_TYPE) || getAppDefinition().hasPath(getPathToNodeTypeSection(nodeType));
    }
    
    
    /**
     * Get a set of all fragment IDs allowable for the requested node, or null if
     * all IDs are allowed.
     * 
     * @param nodeType The node type. If null the default node type is used.
     * @return The set of allowed fragment IDs, or null.
     */
    Set<String> getAllowableFragmentIDs(String nodeType) {
        // Null means every fragment is allowed. This happens with no definition, with the default
        // or a null node type, or with a node type section that has no fragments key. An empty
        // fragments list gives an empty set, which allows no fragment.
        if (appDefinition != null && nodeType != null && !nodeType.equals(DEFAULT_NODE_TYPE)) {
            final String nodeTypePath = getPathToNodeTypeSection(nodeType);
            // Callers must pass a node type already accepted by isValidNodeType. With assertions
            // disabled, getConfig throws ConfigException.Missing for an absent path.
            assert appDefinition.getConfig().hasPath(nodeTypePath);
            final Config nodeTypeConfig = appDefinition.getConfig().getConfig(nodeTypePath);
            if (nodeTypeConfig.hasPath(FRAGMENTS_KEY)) {
                // Duplicate IDs in the list collapse in the set.
                return new HashSet<>(nodeTypeConfig.getStringList(FRAGMENTS_KEY));
            }
        }
        return null;
    }
    
    /**
     * Get the node types and fragment IDs defined in the app definition.
     * 
     * @return Returns a map from node type to list of fragment IDs. An empty set indicates no
     *         fragment IDs are allowed, while null indicates all fragments are allowed.
     */
    Map<String, Set<String>> getAllNodeTypeFragmentIDs() {
        // Returns an empty map when there is no definition or no node types section. Values may be
        // null, meaning all fragments are allowed.
        final Map<String, Set<String>> allNodeTypeFragmentIDs = new HashMap<>();
        final String nodeTypePath = getPathToNodeTypeSection(null);
        if (appDefinition != null && appDefinition.getConfig().hasPath(nodeTypePath)) {
            for (Map.Entry<String, ConfigValue> ent : appDefinition.getConfig().getObject(nodeTypePath).entrySet()) {
                // A node type named "default" always maps to null here, whatever its fragments
                // list contains.
                allNodeTypeFragmentIDs.put(ent.getKey(), getAllowableFragmentIDs(ent.getKey()));
            }
        }
        return allNodeTypeFragmentIDs;
    }

    /**
     * A null node type gives the path of the node types object itself.
     */
    private static String getPathToNodeTypeSection(String nodeType) {
		if (nodeType != null) {
			return ConfigUtils.appendToPath(APP_DEFINITION_ROOT_PATH, EXECUTION_KEY, NODE_TYPES_KEY, nodeType);
		} else {
			return ConfigUtils.appendToPath(APP_DEFINITION_ROOT_PATH, EXECUTION_KEY, NODE_TYPES_KEY);
		}
	}
}

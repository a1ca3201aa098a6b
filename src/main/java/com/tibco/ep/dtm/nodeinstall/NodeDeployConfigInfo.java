package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValue;

import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Information found in a {@code NodeDeploy} configuration.
 */
class NodeDeployConfigInfo
{
    private static final String NODE_DEPLOY_CLASS_NAME = "NodeDeploy";

    private static final String CONFIG_TYPE_NODE_DEPLOY = "com.tibco.ep.dtm.configuration.node";

    private static final String CONFIGURATION_KEY = "configuration";

    /**
     * Root of the NodeDeploy object under the top-level configuration key. The global, nodes and
     * per-node paths below are all built from it.
     */
    private static final String NODE_DEPLOY_ROOT_PATH =
        ConfigUtils.appendToPath( CONFIGURATION_KEY, NODE_DEPLOY_CLASS_NAME );

    private static final String GLOBAL_CONFIG_PATH = ConfigUtils.appendToPath( NODE_DEPLOY_ROOT_PATH,
        "globalConfiguration" );

    private static final String NODES_KEY = "nodes";

    private static final String NODES_PATH =
        ConfigUtils.appendToPath( NODE_DEPLOY_ROOT_PATH, NODES_KEY );

    private static final String NODE_TYPE_KEY = "nodeType";

    private static final String ENGINES_KEY = "engines";

    private static final String FRAGMENT_ID_KEY = "fragmentIdentifier";

    /**
     * Same literal as CONFIGURATION_KEY, but this one is used inside a node or engine entry rather
     * than at the top level.
     */
    private static final String NODE_SPECIFIC_CONFIG_KEY = "configuration";

    /**
     * Shared empty config, so every getter treats "no NodeDeploy config" the same as "path not
     * present".
     */
    private static final Config EMPTY_CONFIG = ConfigFactory.empty( );

    /**
     * Returns whether the named config type is a node deployment configuration.
     *
     * @param configType The type of a configuration.
     * @return {@code true} if it is, {@code false} otherwise.
     */
    static boolean isNodeDeployConfigType( String configType )
    {
        BasicUtils.<String>assertNotNull( "configType", configType );
        return configType.equals( CONFIG_TYPE_NODE_DEPLOY );
    }

    /**
     * Returns whether the named configuration contains settings for the {@code NodeDeploy} object.
     *
     * @param config The config.
     * @return {@code true} if it does, {@code false} otherwise.
     */
    static boolean containsNodeDeployObject( Config config )
    {
        BasicUtils.<Config>assertNotNull( "config", config );
        return config.hasPath( NODE_DEPLOY_ROOT_PATH );
    }

    /**
     * The name of the node in the archive.
     */
    private final String nodeName;

    /**
     * The embedded configuration, if set.
     */
    private final ConfigInstanceInfo nodeDeployConfig;

    /**
     * Create with an embedded configuration possibly containing the {@code NodeDeploy} object.
     *
     * @param nodeDeployConfig A configuration possibly containing the {@code
     *     NodeDeploy} object or {@code null} if there isn't one.
     * @param nodeName The name of the node being configured.
     * @throws ValidationException if the name of the node hasn't been declared in the {@code
     *     NodeDeploy} object.
     */
    NodeDeployConfigInfo( ConfigInstanceInfo nodeDeployConfig, String nodeName )
        throws ValidationException
    {
        BasicUtils.<String>assertNotNull( "nodeName", nodeName );
        // Validated before any field is set, so an unknown node name never yields an instance. A
        // null config skips the check.
        checkDeclaredNodeName( nodeDeployConfig, nodeName );
        this.nodeDeployConfig = nodeDeployConfig;
        this.nodeName = nodeName;
    }

    /**
     * Performs cross-configuration validation.
     *
     * @param appDefinitionInfo The information about the app definition in this archive.
     * @throws ValidationException on error.
     */
    void crossConfigValidate( AppDefinitionInfo appDefinitionInfo )
        throws ValidationException
    {
        BasicUtils.<AppDefinitionInfo>assertNotNull( "appDefinitionInfo", appDefinitionInfo );
        final String nodeType = getNodeType( );
        // With no node type declared there is nothing to cross-check against the app definition.
        if( nodeType != null )
        {
            if( !appDefinitionInfo.isValidNodeType( nodeType ) )
            {
                // nodeDeployConfig is non-null here, because a node type can only be found when a
                // NodeDeploy config was supplied.
                throw new ValidationException( MessageFormat.format(
                    NodeInstallMessageBundle.NODE_DEPLOY_CONFIG_INFO_INVALID_TYPE,
                    nodeType,
                    nodeDeployConfig.getSourceDesc( ) ) );
            }
        }
    }

    /**
     * Returns the {@code NodeDeploy} object configuration (possibly empty but never {@code null}).
     *
     * @return The object.
     */
    Config getNodeDeployConfig( )
    {
        // Null stands for "no NodeDeploy config", so callers never have to check for null.
        return nodeDeployConfig == null ? EMPTY_CONFIG : nodeDeployConfig.getConfig( );
    }

    /**
     * Returns the name of the node being configured.
     *
     * @return The name.
     */
    String getNodeName( )
    {
        return nodeName;
    }

    /**
     * Returns the specific node type for this node, or {@code null} if none was specified.
     *
     * @return The node type.
     */
    String getNodeType( )
    {
        final String nodeTypePath = ConfigUtils.appendToPath( NODES_PATH,
            nodeName,
            NODE_TYPE_KEY );
        if( getNodeDeployConfig( ).hasPath( nodeTypePath ) )
            return getNodeDeployConfig( ).getString( nodeTypePath );

        return null;
    }

    /**
     * Returns the names of the engines in the {@code NodeDeploy} block defined as the configuration
     * for this node.
     *
     * @return A (possibly empty) set of engine names.
     */
    Set<String> getEngineNamesForNode( )
    {
        final String path = ConfigUtils.appendToPath( NODES_PATH,
            nodeName,
            ENGINES_KEY );
        if( getNodeDeployConfig( ).hasPath( path ) )
        {
            // Engine names are the keys of the engines object for this node. Their values are not
            // inspected here.
            return getNodeDeployConfig( ).getObject( path )
                .keySet( );
        }
        return Collections.emptySet( );
    }

    /**
     * Returns the fragment identifier for the given engine.
     *
     * @param engineName The name of the engine for which the fragment ID is expected.
     * @return The fragment ID that the application for an engine named {@code engineName} must
     *     contain, or {@code null} if no such constraint exists.
     */
    String getFragmentIDForEngine( String engineName )
    {
        BasicUtils.<String>assertNotNull( "engineName", engineName );
        final String path = ConfigUtils.appendToPath( NODES_PATH,
            nodeName,
            ENGINES_KEY,
            engineName,
            FRAGMENT_ID_KEY );
        if( getNodeDeployConfig( ).hasPath( path ) )
        {
            return getNodeDeployConfig( ).getString( path );
        }
        return null;
    }

    /**
     * Returns a list of embedded global configs defined in this configuration, if set.
     *
     * @param svars Variable substitution to be used.
     * @param configFolder The folder containing configs or {@code null} if there aren't any and
     *            this is an application fragment archive.
     * @param forBootstrap Whether we're validating in a bootstrap context (we normally want this to
     *            be false).
     * @return A (possibly empty) list of the embedded configs as if {@link ConfigInstanceInfo} had
     *     been directly called for them, at least in terms of validation.
     * @throws ConfigException on other config parsing error.
     * @throws IOException on IO error.
     * @throws ValidationException on validation error.
     */
    List<ConfigInstanceInfo> getEmbeddedGlobalConfigs( Properties svars,
        Path configFolder,
        boolean forBootstrap )
        throws ConfigException, IOException, ValidationException
    {
        final List<ConfigInstanceInfo> configs = new ArrayList<>( );

        if( getNodeDeployConfig( ).hasPath( GLOBAL_CONFIG_PATH ) )
        {
            // getStringList throws ConfigException if the value is not a list of strings. An empty
            // list yields no configs.
            for( String globalConfig : getNodeDeployConfig( ).getStringList( GLOBAL_CONFIG_PATH ) )
            {
                // The source description can be read here because the path only exists when
                // nodeDeployConfig is set. The null argument means no default engine names.
                final ConfigInstanceInfo configInstanceInfo = new ConfigInstanceInfo( globalConfig,
                    svars,
                    configFolder,
                    nodeDeployConfig.getSourceDesc( ),
                    forBootstrap, null );

                // Checked before adding, so the first nested NodeDeploy aborts the whole call and
                // no partial list is returned.
                checkRecursive( configInstanceInfo );
                configs.add( configInstanceInfo );
            }
        }

        return configs;
    }

    /**
     * Returns a list of embedded node-specific configs defined in this configuration, if set.
     *
     * @param svars Variable substitution to be used.
     * @param configFolder The folder containing configs or {@code null} if there aren't any and
     *            this is an application fragment archive.
     * @param forBootstrap Whether we're validating in a bootstrap context (we normally want this to
     *            be false).
     * @return A (possibly empty) list of the embedded configs as if {@link ConfigInstanceInfo} had
     *     been directly called for them, at least in terms of validation.
     * @throws ConfigException on other config parsing error.
     * @throws IOException on IO error.
     * @throws ValidationException on validation error.
     */
    List<ConfigInstanceInfo> getEmbeddedNodeSpecificConfigs( Properties svars,
        Path configFolder,
        boolean forBootstrap )
        throws ConfigException, IOException, ValidationException
    {
        final List<ConfigInstanceInfo> configs = new ArrayList<>( );

        final String nodeSpecificConfigPath = ConfigUtils.appendToPath( NODES_PATH,
            nodeName,
            NODE_SPECIFIC_CONFIG_KEY );
        // Same layout as the global list, but read from nodes.<node>.configuration for this node
        // only.
        if( getNodeDeployConfig( ).hasPath( nodeSpecificConfigPath ) )
        {
            for( String nodeConfigStr : getNodeDeployConfig( ).getStringList(
                nodeSpecificConfigPath ) )
            {
                final ConfigInstanceInfo configInstanceInfo = new ConfigInstanceInfo( nodeConfigStr,
                    svars,
                    configFolder,
                    nodeDeployConfig.getSourceDesc( ),
                    forBootstrap, null );

                checkRecursive( configInstanceInfo );
                configs.add( configInstanceInfo );
            }
        }

        return configs;
    }

    /**
     * Returns a list of embedded engine-specific configs defined in this configuration, if set.
     *
     * @param svars Variable substitution to be used.
     * @param configFolder The folder containing configs or {@code null} if there aren't any and
     *            this is an application fragment archive.
     * @param forBootstrap Whether we're validating in a bootstrap context (we normally want this to
     *            be {@code false}).
     * @return A (possibly empty) list of the embedded configs as if {@link ConfigInstanceInfo} had
     *     been directly called for them, at least in terms of validation.
     * @throws ConfigException on other config parsing error.
     * @throws IOException on IO error.
     * @throws ValidationException on validation error.
     */
    List<ConfigInstanceInfo> getEmbeddedEngineSpecificConfigs( Properties svars,
        Path configFolder,
        boolean forBootstrap )
        throws ConfigException, IOException, ValidationException
    {
        final List<ConfigInstanceInfo> configs = new ArrayList<>( );

        // Only engines declared under this node are visited. An engine without a configuration
        // list adds nothing.
        for( String engineName : getEngineNamesForNode( ) )
        {
            final String path = ConfigUtils.appendToPath( NODES_PATH,
                nodeName,
                ENGINES_KEY,
                engineName,
                NODE_SPECIFIC_CONFIG_KEY );
            if( getNodeDeployConfig( ).hasPath( path ) )
            {
                for( String engineSpecificConfig : getNodeDeployConfig( ).getStringList( path ) )
                {
                    // A fresh set for each config, so no two ConfigInstanceInfo objects share or
                    // can alter the same set.
                    final Set<String> defaultEngineNames = new HashSet<>( );
                    defaultEngineNames.add( engineName );

                    // The owning engine's name is passed as the default, so the embedded config
                    // applies to that engine.
                    final ConfigInstanceInfo configInstanceInfo = new ConfigInstanceInfo(
                        engineSpecificConfig,
                        svars,
                        configFolder,
                        nodeDeployConfig.getSourceDesc( ),
                        forBootstrap,
                        defaultEngineNames );

                    checkRecursive( configInstanceInfo );

                    configs.add( configInstanceInfo );
                }
            }
        }

        return configs;
    }

    /**
     * Validates that the named config is not an embedded {@code NodeDeploy} configuration within an
     * embedded {@code NodeDeploy} configuration.
     *
     * @param configInstanceInfo The config to check.
     * @throws ValidationException on error.
     */
    private static void checkRecursive( ConfigInstanceInfo configInstanceInfo )
        throws ValidationException
    {
        // Rejected only when the embedded config is of the node type AND actually contains a
        // NodeDeploy object. Either condition alone passes.
        if( isNodeDeployConfigType( configInstanceInfo.getType( ) ) &&
            containsNodeDeployObject( configInstanceInfo.getConfig( ) ) )
        {
            throw new ValidationException(
                NodeInstallMessageBundle.NODE_DEPLOY_CONFIG_INFO_NESTING_ERROR );
        }
    }

    /**
     * Validates that the name of the node being deployed to has been declared as a node in the
     * NodeDeploy configuration or no such configuration exists.
     */
    private static void checkDeclaredNodeName( ConfigInstanceInfo nodeDeployConfig,
        String nodeName )
        throws ValidationException
    {
        // No NodeDeploy config means any node name is accepted.
        if( nodeDeployConfig == null )
            return;

        boolean foundNode = false;
        final StringBuilder sb = new StringBuilder( );

        // getObject throws ConfigException if the nodes path is absent. Every declared name is
        // collected so the error message can list them all.
        for( Map.Entry<String, ConfigValue> ent : BasicUtils.predictableOrder(
            nodeDeployConfig.getConfig( )
                .getObject( NODES_PATH ) )
            .entrySet( ) )
        {
            final String haveNodeName = ent.getKey( );
            if( haveNodeName.equals( nodeName ) )
                foundNode = true;
            sb.append( '"' );
            sb.append( haveNodeName );
            sb.append( "\", " );
        }
        // At least one node must be declared here, otherwise there is no trailing separator to
        // trim.
        assert sb.length( ) > 0;
        // Removes the final ", ". For example, nodes A and B give "\"A\", \"B\", ", which is
        // trimmed to "\"A\", \"B\"".
        sb.setLength( sb.length( ) - 2 );

        // The message carries the requested name, the quoted list of declared nodes and the source
        // description.
        if( !foundNode )
            throw new ValidationException(
                MessageFormat.format( NodeInstallMessageBundle.NODE_DEPLOY_CONFIG_INFO_UNKNOWN_NODE,
                    nodeName,
                    sb,
                    nodeDeployConfig.getSourceDesc( ) ) );
    }

}

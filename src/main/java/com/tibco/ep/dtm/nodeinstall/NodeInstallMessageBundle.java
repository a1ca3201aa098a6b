/*
 * Holds the package's user-facing message texts as public static String fields, which other
 * classes read by name, mostly as MessageFormat patterns filled with context values before they
 * are thrown in exceptions. None of the fields is assigned in this class; the only code that runs
 * is the static block, which passes this class to the inherited initializeMessages. Because of
 * that, the fields should be read only through this class.
 */
package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.logging.MessageBundle;

/**
 * Messages.
 * 
 * <p>
 * The node management-specific message bundle.
 * </p>
 */
public class NodeInstallMessageBundle extends MessageBundle
{

    /**
     * A static initializer runs once, when the class is first initialized (for example on the
     * first read of any field here), so the initializeMessages call comes before any caller can
     * read a message.
     */
    static
    {
        initializeMessages( NodeInstallMessageBundle.class );
    }

    public static String ARCHIVE_MANAGER_FOLDER_EXISTS;

    public static String BASE_COMMAND_INDEX_OUT_OF_RANGE;
    public static String BASE_COMMAND_COMMAND_REQUIRED;
    public static String BASE_COMMAND_UNKNOWN_COMMAND;
    public static String BASE_COMMAND_ARCHIVE_OPEN_ERROR;
    public static String BASE_COMMAND_MISSING_VALUE;

    public static String APP_FILE_SYSTEM_PARAMS_INVALID_NODE_NAME;

    public static String CONFIG_MANAGER_ORDER_FILE_EXISTS;
    public static String CONFIG_MANAGER_APP_DEF_CONFIG_NOT_ALLOWED_IN_FRAGMENT_ARCHIVE;
    public static String CONFIG_MANAGER_NODE_DEPLOY_CONFIG_NOT_ALLOWED_IN_FRAGMENT_ARCHIVE;

    public static String DEPLOY_MANAGER_DEPLOY_CONFIG_FOLDER_EXISTS;

    public static String ENGINE_CREATOR_ENGINES_FOLDER_EXISTS;

    public static String FRAGMENT_MANAGER_FRAGMENT_ID_MISSING_FROM_NODE_TYPE;
    public static String FRAGMENT_MANAGER_FRAGMENT_LOCATION_MISMATCH;
    public static String FRAGMENT_MANAGER_UNKNOWN_FRAGMENT_ID;
    public static String FRAGMENT_MANAGER_UNKNOWN_FRAGMENT_IDS;

    public static String JAVA_ENGINE_CONFIG_CREATOR_MISSING_PATH_ELT;

    public static String KDS_WRITER_HEADER_GENERATED_SPEC_DESC;
    public static String KDS_WRITER_HEADER_CONFIG_ID_DESC;
    public static String KDS_WRITER_HEADER_FRAGMENT_ID_DESC;
    public static String KDS_WRITER_HEADER_FRAGMENT_TYPE_DESC;

    public static String MAIN_ERROR;

    public static String NODE_INSTALL_NONE;

    public static String APP_ARCHIVE_INFO_NO_FRAGMENTS;

    public static String BOOTSTRAP_COMMAND_INVALID_PROPERTY;
    public static String BOOTSTRAP_COMMAND_INVALID_WILDCARD;
    public static String BOOTSTRAP_COMMAND_BAD_VALUE_TYPE;

    public static String ARCHIVE_MANAGER_NO_MANIFEST;

    public static String BASE_COMMAND_UNKNOWN_ARGUMENT;

    public static String CONFIG_INSTANCE_INFO_WRITE_ERROR;
    public static String CONFIG_INSTANCE_INFO_NODE_DEPLOY_DESC;
    public static String CONFIG_INSTANCE_INFO_APP_ARCHIVE_DESC;
    public static String CONFIG_INSTANCE_INFO_FRAGMENT_ARCHIVE_DESC;
    public static String CONFIG_INSTANCE_INFO_CONFIG_DESC;

    public static String CONFIG_MANAGER_APP_DEF_CONFIG_EXISTS;
    public static String CONFIG_MANAGER_NODE_DEPLOY_CONFIG_EXISTS;

    /**
     * crossConfigValidate formats this with two arguments, the node type that the application
     * definition rejected and the source description of the NodeDeploy configuration.
     */
    public static String NODE_DEPLOY_CONFIG_INFO_INVALID_TYPE;
    /**
     * checkDeclaredNodeName formats this with the requested node name, the declared node names
     * quoted and joined by ", " (for nodes A and B: "A", "B"), and the configuration's source
     * description.
     */
    public static String NODE_DEPLOY_CONFIG_INFO_UNKNOWN_NODE;
    /**
     * checkRecursive passes this text straight to ValidationException without MessageFormat, so it
     * is shown with no substituted values.
     */
    public static String NODE_DEPLOY_CONFIG_INFO_NESTING_ERROR;

    public static String ENGINE_CREATOR_BAD_FRAGMENT_ID;

    public static String JAVA_ENGINE_CONFIG_CREATOR_CLASS_PATH_INVALID;
    public static String JAVA_ENGINE_CONFIG_CREATOR_NATIVE_PATH_INVALID;

    public static String APP_ARCHIVE_INFO_INVALID_PROP_VALUE;

    public static String BASE_COMMAND_MISSING_REQUIRED_ARG;

    public static String CONFIG_INSTANCE_INFO_ENGINE_CONFIG_ERROR;

    public static String BASE_COMMAND_ONE_REQUIRED;

    /**
     * getPlatformStemForThisOS formats this with the os.name and os.arch system properties and the
     * OS code that matched none of the four known platforms.
     */
    public static String NAR_SUPPORT_UNKNOWN_OS_INFO;

    public static String LAUNCH_COMMAND_INVALID_VALUE;

    public static String FRAGMENT_INFO_MISSING_REQUIRED_PROP;
    public static String FRAGMENT_INFO_INVALID_FRAGMENT_ID;
    public static String FRAGMENT_INFO_INVALID_FRAGMENT_TYPE;

    public static String NODE_INSTALL_PATTERN_COMPILE_ERROR;

    public static String CONFIG_MANAGER_APP_DEF_CONFIG_REQUIRED;

    public static String CONFIG_MANAGER_DUPLICATE_CONFIG;

    public static String FRAGMENT_MANAGER_INVALID_FRAGMENT_IDS;
    public static String FRAGMENT_MANAGER_NON_TOP_LEVEL_FRAGMENT_ID;

    public static String ENGINE_CONFIG_CREATOR_DUPLICATE_AFFINITY;

}

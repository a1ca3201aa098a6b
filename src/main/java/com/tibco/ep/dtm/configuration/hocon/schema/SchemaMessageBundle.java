/*
 * Holds the schema package's user-visible message text in public static String fields, which the
 * static initializer fills by handing the class to the inherited initializeMessages. Callers read
 * a field and either pass it unchanged as exception text or use it as a MessageFormat pattern with
 * arguments. Java runs that initializer on the first read of any of these fields, so a caller
 * never sees an unfilled value because of read order. A new message is added by declaring another
 * public static String here.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.logging.MessageBundle;

/**
 * Message bundle class for schema package.
 *
 */
public class SchemaMessageBundle extends MessageBundle {
    // Message bundle
    public static String ARRAY_TYPE_VALIDATOR_ARRAY_TOO_BIG;
    public static String ARRAY_TYPE_VALIDATOR_ARRAY_TOO_SMALL;
    public static String ARRAY_TYPE_VALIDATOR_ARRAY_ELEMENTS_NOT_UNIQUE;
    public static String ARRAY_TYPE_VALIDATOR_ARRAY_NO_ADDITIONAL_ITEMS_SCHEMA;
    public static String INTEGER_TYPE_VALIDATOR_INTEGER_NOT_POWER_OF_TWO;
    public static String INTEGER_WITH_SUFFIX_INTEGER_UNIT_SUFFIX_INVALID;
    public static String NO_TYPE_VALIDATOR_ANYOF_OPERATOR_INVALID;
    public static String NO_TYPE_VALIDATOR_ONEOF_OPERATOR_INVALID_NONE;
    public static String NO_TYPE_VALIDATOR_ONEOF_OPERATOR_INVALID_TOO_MANY;
    public static String NO_TYPE_VALIDATOR_NOT_OPERATOR_INVALID;
    public static String NO_TYPE_VALIDATOR_ENUM_INVALID;
    public static String NO_TYPE_VALIDATOR_DEPRECATED_PROPERTY;
    public static String NO_TYPE_VALIDATOR_NO_DEPRECATION_INFO_DESC;
    public static String NUMBER_TYPE_VALIDATOR_NUMBER_TOO_BIG_LT;
    public static String NUMBER_TYPE_VALIDATOR_NUMBER_TOO_BIG_LE;
    public static String NUMBER_TYPE_VALIDATOR_NUMBER_TOO_SMALL_GT;
    public static String NUMBER_TYPE_VALIDATOR_NUMBER_TOO_SMALL_GE;
    public static String NUMBER_TYPE_VALIDATOR_NUMBER_NOT_MULTIPLE;
    public static String OBJECT_TYPE_VALIDATOR_INVALID_MATCHES_PROPERTY_PATTERN;
    public static String OBJECT_TYPE_VALIDATOR_OBJECT_TOO_MANY_PROPERTIES;
    public static String OBJECT_TYPE_VALIDATOR_OBJECT_TOO_FEW_PROPERTIES;
    public static String OBJECT_TYPE_VALIDATOR_OBJECT_CONDITIONAL_VALIDATION_FAILURE;
    public static String OBJECT_TYPE_VALIDATOR_OBJECT_MISSING_REQUIRED_DEPENDENT_PROPERTY;
    public static String OBJECT_TYPE_VALIDATOR_OBJECT_INVALID_PROPERTY;
    public static String OBJECT_TYPE_VALIDATOR_OBJECT_MISSING_REQUIRED_PROPERTY;
    public static String PROPERTIES_PROPERTY_HANDLER_INVALID_PROPERTY_PATTERN;
    public static String SCHEMA_MALFORMED_SCHEMA_ID_KEY;
    public static String SCHEMA_PATTERN_COMPILE_ERROR;
    public static String SCHEMA_DESCRIPTION;
    public static String SCHEMA_DESCRIPTION_LINE;
    public static String SCHEMA_DESCRIPTION_WITH_SCOPE;
    public static String SCHEMA_DESCRIPTION_LINE_WITH_SCOPE;
    public static String SCHEMA_LOADER_ENVIRONMENT;
    public static String SCHEMA_LOADER_VALIDATION_SCHEMA_DESC;
    public static String SCHEMA_LOADER_BUILTIN_ERRORS;
    public static String SCHEMA_LOADER_BUILTIN_NOT_FOUND;
    public static String SCHEMA_LOADER_SCHEMA_NOT_FOUND;
    public static String SCHEMA_LOADER_MULTIPLE_IMPLICIT_TYPES;
    public static String SCHEMA_LOADER_SCHEMA_REFERENCE_CYCLE_ERROR;
    public static String SCHEMA_LOADER_WRONG_REFERENCED_TYPE;
    /**
     * Passed unformatted as the InternalErrorException message when SchemaReference's static block
     * fails to build its three built-in references. Reading this field inside that catch block is
     * enough to trigger this class's initialization, so the text is already set when it is used.
     */
    public static String SCHEMA_REFERENCE_INTERNAL_INIT_ERROR;
    /**
     * Used as a MessageFormat pattern with the reference being resolved as its argument. It is
     * raised only when rebuilding a SchemaReference from the resolved URI throws; the "#" root
     * shortcut never reaches it.
     */
    public static String SCHEMA_REFERENCE_INTERNAL_RESOLVE_ERROR;
    /**
     * Used as a MessageFormat pattern with the current location's path as its argument, when
     * building the fragment-free root reference throws.
     */
    public static String SCHEMA_REFERENCE_INTERNAL_ROOT_REF_ERROR;
    /**
     * Passed unformatted when creating a UTF-8 InputStreamReader for a class-loader resource
     * throws UnsupportedEncodingException. It is not used on the URL branch, where any exception
     * makes the method return null.
     */
    public static String SCHEMA_REFERENCE_INTERNAL_UNSUPPORTED_ENCODING;
    /**
     * Used as a MessageFormat pattern with the reference string that java.net.URI rejected. The
     * meta-schema URL has already been swapped for the resource name by then, so that name, not
     * the URL, is what would appear.
     */
    public static String SCHEMA_REFERENCE_INVALID;
    /**
     * Used as a MessageFormat pattern with the parsed scheme name, raised whenever a reference has
     * any scheme. For example, "file:/x.schema" reports "file". The well-known meta-schema URL
     * never reaches this check because the constructor replaces it with a scheme-less resource
     * path first.
     */
    public static String SCHEMA_REFERENCE_UNSUPPORTED_SCHEME;
    public static String SCHEMA_VALIDATION_RESULT_PROBLEM_HEADER;
    public static String STRING_TYPE_VALIDATOR_STRING_TOO_LONG;
    public static String STRING_TYPE_VALIDATOR_STRING_TOO_SHORT;
    public static String STRING_TYPE_VALIDATOR_STRING_INVALID_DATE_TIME;
    public static String STRING_TYPE_VALIDATOR_STRING_INVALID_EMAIL;
    public static String STRING_TYPE_VALIDATOR_STRING_INVALID_HOST_NAME;
    public static String STRING_TYPE_VALIDATOR_STRING_INVALID_IPV4;
    public static String STRING_TYPE_VALIDATOR_STRING_INVALID_IPV6;
    public static String STRING_TYPE_VALIDATOR_STRING_INVALID_URI;
    public static String STRING_TYPE_VALIDATOR_STRING_INVALID_ABSOLUTE_FILE_PATH;
    public static String STRING_TYPE_VALIDATOR_STRING_INVALID_FILE_PATH;
    public static String STRING_TYPE_VALIDATOR_STRING_INVALID_DATE;
    public static String STRING_TYPE_VALIDATOR_STRING_INVALID_KCS_DATE;
    public static String STRING_TYPE_VALIDATOR_STRING_INVALID_HOCON;
    public static String STRING_TYPE_VALIDATOR_STRING_INVALID_INFINIBAND;
    public static String STRING_TYPE_VALIDATOR_STRING_INVALID_JAVA_CLASS;
    public static String STRING_TYPE_VALIDATOR_STRING_INVALID_REGEXP;
    public static String STRING_TYPE_VALIDATOR_STRING_INVALID_TIME;
    public static String STRING_TYPE_VALIDATOR_STRING_INVALID_MAVEN_VERSION;
    public static String STRING_TYPE_VALIDATOR_STRING_INVALID_MAVEN_VERSION_RANGE;
    public static String STRING_TYPE_VALIDATOR_STRING_INVALID_REGEXP_MATCH;
    public static String STRING_TYPE_VALIDATOR_STRING_INVALID_PATTERN_PROPERTY_REGEXP;
    public static String TYPE_VALIDATOR_FACTORY_UNKNOWN_TYPE;
    public static String VALIDATION_PROBLEM_LIST_INVALID_ERROR_INDEX;
    public static String VALIDATION_PROBLEM_LIST_INVALID_WARNING_INDEX;
    public static String VALIDATION_PROBLEM_LIST_EMPTY;
    public static String VALIDATION_PROBLEM_LIST_HEADER;
    public static String VALIDATION_PROBLEM_LIST_OPERATION_NOT_SUPPORTED;
    public static String VALIDATION_RESULT_HEADER;
    public static String VALIDATOR_CONFIG_DESC;
    public static String VALIDATOR_EXTERNAL_SCHEMA_DESC;
    public static String VALIDATOR_SCHEMA_NOT_FOUND;
    public static String VALIDATOR_SCHEMA_AND_UMBRELLA_NOT_FOUND;
    public static String VALIDATOR_SCHEMA_HAS_ERRORS;
    public static String VALIDATOR_MULTIPLE_TYPE_ERRORS;
    public static String VALIDATOR_ORIGIN_AT;
    public static String VALIDATOR_ORIGIN_IN;
    public static String VALIDATOR_ORIGIN_PLAIN;
    public static String VALUE_DESCRIPTOR_FACTORY_NULL_DESC;
    public static String VALUE_DESCRIPTOR_FACTORY_CONFIG_OBJECT_DESC;
    public static String VALUE_DESCRIPTOR_FACTORY_CONFIG_OBJECT_LIST_DESC;
    public static String VALUE_DESCRIPTOR_FACTORY_LIST_MEMBER_DESC;
    public static String VALUE_DESCRIPTOR_FACTORY_BOOLEAN_DESC;
    public static String VALUE_DESCRIPTOR_FACTORY_NUMBER_DESC;
    public static String VALUE_DESCRIPTOR_FACTORY_INTEGER_DESC;
    public static String VALUE_DESCRIPTOR_FACTORY_STRING_DESC;
    public static String VALUE_DESCRIPTOR_FACTORY_LIST_DESC;
    public static String VALUE_DESCRIPTOR_FACTORY_OBJECT_DESC;
    public static String VALUE_DESCRIPTOR_FACTORY_UNKNOWN_DESC;
    public static String VALUE_DESCRIPTOR_FACTORY_VALUE_EMPTY_STRING;
    public static String VALUE_DESCRIPTOR_FACTORY_BIG_DECIMAL_CONVERT_ERROR;
    public static String VALUE_DESCRIPTOR_FACTORY_WRONG_SIMPLE_TYPE;
    public static String VALUE_DESCRIPTOR_FACTORY_WRONG_COMPLEX_TYPE;
    public static String VALUE_DESCRIPTOR_FACTORY_WRONG_LIST_MEMBER_TYPE;
    public static String SAMPLE_GENERATE_ERROR;
    public static String SCHEMA_REGISTRY_CONFIG_HEADER_TEMPLATE_ALL;
    public static String SCHEMA_REGISTRY_CONFIG_HEADER_TEMPLATE_REQUIRED_ONLY;
    public static String SCHEMA_REGISTRY_DESC_WITH_CATEGORY;
    public static String SCHEMA_REGISTRY_DESC_WITH_CONFIG_CLASS_NAME;
    public static String SCHEMA_REGISTRY_DESC_WITH_CONFIG_TYPE;
    public static String SCHEMA_REGISTRY_DESC_WITH_LABEL;
    public static String SCHEMA_REGISTRY_DESC_WITH_PROPERTY;
    public static String SAMPLE_GENERATE_DEFAULT_CONFIG_DESC;
    public static String SAMPLE_GENERATE_SAMPLE_CONFIG_DESC;

    static {
        // initializeMessages() initializes all static String fields in this class with
        // their message values.
        initializeMessages(SchemaMessageBundle.class);
    }
}

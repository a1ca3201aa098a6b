package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A class representing a schema.
 * <p>
 * Immutable.
 *
 */
public class Schema {

    /**
     * An enumeration of TYPE values.
     */
    public enum Type {

        ARRAY("array"),

        BOOLEAN("boolean"),

        INTEGER("integer"),

        INTEGER_WITH_UNIT_SUFFIX("integerWithUnitSuffix"),

        NULL("null"),

        NUMBER("number"),

        OBJECT("object"),

        STRING("string");

        private final String typeName;

        /**
         * The stored name is the spelling used in schema documents, and toString returns it.
         * Renaming an enum constant therefore does not change what is parsed.
         */
        private Type(String typeName) {
            this.typeName = typeName;
        }

        @Override
        public String toString() {
            return typeName;
        }

        /**
         * Convert the string representation of a TYPE value into the enum
         * value.
         *
         * @param typeStr
         *            The string representation of the value.
         * @return The associated enum value, or null if typeStr is not a valid
         *         TYPE value.
         */
        public static Type parseType(String typeStr) {

            // Matching is exact and case-sensitive. A null or unknown name returns null; for
            // example, "integerWithUnitSuffix" gives INTEGER_WITH_UNIT_SUFFIX.
            for (Type t : Type.values()) {
                if (t.typeName.equals(typeStr)) {
                    return t;
                }
            }
            return null;
        }
    }

    /**
     * An enumeration of the recognized property names in a schema.
     */
    public enum Property {

        ADDITIONAL_ITEMS("additionalItems"),

        ADDITIONAL_PROPERTIES("additionalProperties"),

        ADDITIONAL_VALIDATION("additionalValidation"),

        ALL_OF("allOf"),

        ANY_OF("anyOf"),

        CONDITIONAL_DEPENDENCIES("conditionalDependencies"),

        CONFIG_CLASS_NAME("configurationClassName"),

        CONFIG_TYPE("configurationType"),

        CUSTOM_ERROR_MESSAGES("customErrorMessages"),

        DEFAULT("default"),

        DEFINITIONS("definitions"),

        DEPENDENCIES("dependencies"),

        DEPRECATED("deprecated"),

        DESCRIPTION("description"),

        ENUM("enum"),

        EXCLUSIVE_MAXIMUM("exclusiveMaximum"),

        EXCLUSIVE_MINIMUM("exclusiveMinimum"),

        FORMAT("format"),

        ID("id"),

        ITEMS("items"),

        MATCHES("matches"),

        MATCHES_PROBLEM_TYPE("matchesProblemType"),

        MATCHES_PROPERTY("matchesProperty"),

        MAX_ITEMS("maxItems"),

        MAX_LENGTH("maxLength"),

        MAX_PROPERTIES("maxProperties"),

        MAXIMUM("maximum"),

        MERGE("merge"),

        MESSAGE("message"),

        MIN_ITEMS("minItems"),

        MIN_LENGTH("minLength"),

        MIN_PROPERTIES("minProperties"),

        MINIMUM("minimum"),

        MULTIPLE_OF("multipleOf"),

        NOT("not"),

        ONE_OF("oneOf"),

        OTHER_CATEGORIES("otherCategories"),

        PATTERN("pattern"),

        PATTERN_PROPERTIES("patternProperties"),

        POWER_OF_TWO("powerOfTwo"),

        PRIMARY_CATEGORY("primaryCategory"),

        PROPERTIES("properties"),

        REF("$ref"),

        REQUIRED("required"),

        SAMPLE_ADDITIONAL_PROPERTIES_TEMPLATE("sampleAdditionalPropertiesTemplate"),

        SAMPLE_PATTERN_PROPERTIES_TEMPLATES("samplePatternPropertiesTemplates"),

        SAMPLE_VALUE("sampleValue"),

        SCHEMA("$schema"),

        TITLE("title"),

        TYPE("type"),

        UNIQUE_ITEMS("uniqueItems");

        private final String propertyName;

        /**
         * Callers look up schema keys through toString, so changing a name string changes which
         * key is recognized.
         */
        private Property(String propertyName) {
            this.propertyName = propertyName;
        }

        @Override
        public String toString() {
            return propertyName;
        }

    }

    private final ConfigObject schemaConfigObject;

    private final SchemaReference resolutionScope;

    /**
     * The description used when a Schema is constructed without one.
     */
    static final String ROOT_DESC = "root";

    private final String description;

    /**
     * This object is shared by every empty schema. isEmpty compares against it.
     */
    static final ConfigObject EMPTY_SCHEMA_CONFIG_OBJECT = ConfigFactory
            .empty().root();

    static final Schema EMPTY_SCHEMA;

    static {
        // This works even though EMPTY_SCHEMA is still null while the constructor runs. The empty
        // object has no id key, so getResolutionScope returns before it uses EMPTY_SCHEMA. This
        // block must come after EMPTY_SCHEMA_CONFIG_OBJECT is initialised.
        EMPTY_SCHEMA = new Schema(EMPTY_SCHEMA_CONFIG_OBJECT,
                SchemaReference.EMPTY_SCHEMA_REFERENCE, null);
    }

    /**
     * Construct an empty Schema with the specified description.
     *
     * @param currentResolutionScope
     *            The current resolution scope. It must not be null.
     * @param description
     *            A description of the Schema, or null if one should be
     *            provided.
     */
    Schema(SchemaReference currentResolutionScope, String description) {
        this(EMPTY_SCHEMA_CONFIG_OBJECT, currentResolutionScope, description);
    }

    /**
     * Construct a Schema with the specified description.
     *
     * @param schemaConfigObject
     *            The schema. It must not be null.
     * @param currentResolutionScope
     *            The current resolution scope. It must not be null.
     * @param description
     *            A description of the Schema, or null if one should be
     *            provided.
     */
    Schema(ConfigObject schemaConfigObject,
            SchemaReference currentResolutionScope, String description) {

        BasicUtils.assertNotNull("schemaConfigObject", schemaConfigObject);
        BasicUtils.assertNotNull("currentResolutionScope",
                currentResolutionScope);

        this.schemaConfigObject = schemaConfigObject;
        this.resolutionScope = getResolutionScope(schemaConfigObject,
                currentResolutionScope);
        // A null description becomes ROOT_DESC, so getDescription never returns null.
        this.description = (description == null) ? ROOT_DESC : description;
    }

    /**
     * Construct a child Schema with the specified description.
     *
     * @param parentSchema
     *            The parent schema. It must not be null.
     * @param description
     *            A description of the Schema, or null if one should be
     *            provided.
     */
    Schema(Schema parentSchema, String description) {
        this(EMPTY_SCHEMA_CONFIG_OBJECT, parentSchema, description);
    }

    /**
     * Construct a child Schema with the specified description.
     *
     * @param schemaConfigObject
     *            The schema. It must not be null.
     * @param parentSchema
     *            The parent schema. It must not be null.
     * @param description
     *            A description of the Schema, or null if one should be
     *            provided.
     */
    Schema(ConfigObject schemaConfigObject, Schema parentSchema,
            String description) {

        BasicUtils.assertNotNull("schemaConfigObject", schemaConfigObject);
        BasicUtils.assertNotNull("parentSchema", parentSchema);

        this.schemaConfigObject = schemaConfigObject;
        // A child starts from its parent's scope. Its own id, if it has one, is resolved relative
        // to that scope.
        this.resolutionScope = getResolutionScope(schemaConfigObject,
                parentSchema.getResolutionScope());
        this.description = (description == null) ? ROOT_DESC : description;
    }

    private static SchemaReference getResolutionScope(
            ConfigObject schemaObject,
            SchemaReference currentResolutionScope) {

        ConfigValue idConfigValue = schemaObject.get(Property.ID.toString());
        // This list exists only to supply the cause of the exception below when the id is
        // malformed.
        ValidationProblemList problems = new ValidationProblemList();

        ValueDescriptor<SchemaReference> idDesc;
        // With no id, the schema shares the scope it was given.
        if (idConfigValue == null) {
            return currentResolutionScope;
        } else if ((idDesc = ValueDescriptorFactory.asSchemaReference(
                Property.ID.toString(), idConfigValue,
                EMPTY_SCHEMA, problems)) == null) {
            // A malformed id is treated as an internal error, not as a validation problem.
            throw new InternalErrorException( // not user-visible
                    SchemaMessageBundle.SCHEMA_MALFORMED_SCHEMA_ID_KEY, // not user-visible
                    problems.toException());
        }
        return currentResolutionScope.resolve(idDesc.getValue());
    }

    /**
     * @return True if the schema contains no properties, false if it contains
     *         one or more.
     */
    public boolean isEmpty() {
        // The comparison is by value, so any object with no entries counts as empty, not only the
        // shared instance.
        return schemaConfigObject.equals(EMPTY_SCHEMA_CONFIG_OBJECT);
    }

    /**
     * @return The schema converted to a ConfigObject.
     */
    public ConfigObject asConfigObject() {
        return schemaConfigObject;
    }

    /**
     * @return The root schema's document portion of the reference.
     */
    public SchemaReference getRootSchemaReference() {
        return resolutionScope.getRootSchemaReference();
    }

    /**
     * @return The current resolution scope.
     */
    SchemaReference getResolutionScope() {
        return resolutionScope;
    }

    /**
     * Get a string representation of this Schema.
     */
    @Override
    public String toString() {

        int line = this.schemaConfigObject.origin().lineNumber();
        // A line number of -1 means the origin has no line number.
        if (this.getRootSchemaReference().equals(this.getResolutionScope())) {
            if (line == -1) {
                return MessageFormat.format(
                        SchemaMessageBundle.SCHEMA_DESCRIPTION, // user-visible
                        this.description, this.getRootSchemaReference());
            } else {
                return MessageFormat.format(
                        SchemaMessageBundle.SCHEMA_DESCRIPTION_LINE, // user-visible
                        this.description, this.getRootSchemaReference(), line);
            }
        } else if (line == -1) {
            return MessageFormat.format(
                    SchemaMessageBundle.SCHEMA_DESCRIPTION_WITH_SCOPE, // user-visible
                    this.description, this.getRootSchemaReference(),
                    this.resolutionScope);
        } else {

            return MessageFormat.format(
                    SchemaMessageBundle.SCHEMA_DESCRIPTION_LINE_WITH_SCOPE, // user-visible
                    this.description, this.getRootSchemaReference(), line,
                    this.resolutionScope);
        }
    }

    /**
     * Get the description of this Schema.
     * 
     * @return The description.
     */
    String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object schema) {

        if (schema == this) {
            return true;
        } else if (!(schema instanceof Schema)) {
            return false;
        } else {
            // The description does not affect equality. Two schemas with the same content and
            // scope are equal even when their descriptions differ.
            return (((Schema) schema).schemaConfigObject
                    .equals(this.schemaConfigObject))
                    && (((Schema) schema).resolutionScope.equals(this.resolutionScope));
        }
    }

    @Override
    public int hashCode() {
        // This uses the same two fields as equals, so equal schemas always have equal hash codes.
        return schemaConfigObject.hashCode() ^ resolutionScope.hashCode();
    }

    /**
     * @return The list of TYPEs, or null if there is no TYPE or it is not
     *         valid.
     */
    List<Type> getTypes() {

        ConfigObject schemaObject = this.asConfigObject();
        ConfigValue typeValue;
        ValueDescriptor<String> typeStringDesc;
        ValueDescriptor<List<String>> typeListDesc;

        // No TYPE, so no types.

        if ((typeValue = schemaObject.get(Property.TYPE.toString())) == null) {

            return null;

        } // A string, so the list of one type.

        else if ((typeStringDesc = ValueDescriptorFactory.asString(
                Property.TYPE.toString(), typeValue, false)) != null) {

            List<Type> types = new ArrayList<Type>();
            Type type = Type.parseType(typeStringDesc.getValue());
            if (type != null) {
                types.add(type);
                return types;
            }
        } // An array, so the list of multiple types.

        else if ((typeListDesc = ValueDescriptorFactory.asStringList(
                Property.TYPE.toString(), typeValue)) != null) {

            // An empty array gives an empty list, not null. ["string", "null"] gives [STRING,
            // NULL], and one unknown entry makes the whole result null.
            List<Type> types = new ArrayList<Type>();
            Type type;
            for (String typeString : typeListDesc.getValue()) {
                if ((type = Type.parseType(typeString)) != null) {
                    types.add(type);
                } else {
                    // after one failure, stop trying and return null
                    return null;
                }
            }
            return types;
        }

        return null;
    }

}

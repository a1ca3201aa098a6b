/*
 * Checks an object value member by member, then as a whole. Each member is validated against its
 * properties schema and against every matching patternProperties schema. Only members that neither
 * describes fall to additionalProperties. Then required, the property counts and dependencies are
 * checked, and last the general keywords through NoTypeValidator. Nested schemas go back through
 * the shared Validator, so problems from any depth land in the same list.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Validates an object: properties, patternProperties, additionalProperties, required,
 * minProperties, maxProperties and dependencies.
 */
class ObjectTypeValidator extends TypeValidator {

    ObjectTypeValidator(Schema schema, Validator validator) {
        super(schema, validator);
    }

    @Override
    void validate(String path, ConfigValue value, ValidationProblemList problems) {
        ValueDescriptor<ConfigObject> object = ValueDescriptorFactory.asConfigObject(path, value, getSchema(), problems);
        // A value that is not an object gives null, and no object keyword is checked.
        if (object == null) {
            return;
        }
        ConfigObject schema = getSchema().asConfigObject();
        // objectKeyword gives null for a keyword that is not an object, so a malformed properties
        // or patternProperties is ignored.
        ConfigObject properties = objectKeyword(schema, Schema.Property.PROPERTIES);
        ConfigObject patternProperties = objectKeyword(schema, Schema.Property.PATTERN_PROPERTIES);
        ConfigValue additional = schema.get(Schema.Property.ADDITIONAL_PROPERTIES.toString());

        // Members are visited in the order BasicUtils.predictableOrder gives, which sets the order
        // of member problems.
        for (Map.Entry<String, ConfigValue> member : BasicUtils.predictableOrder(object.getValue()).entrySet()) {
            String name = member.getKey();
            String memberPath = TypeValidatorFactory.memberDescription(path, name);
            boolean described = false;
            // A properties entry that is not an object does not count as describing the member.
            if (properties != null && properties.get(name) instanceof ConfigObject) {
                getValidator().validate(memberPath, member.getValue(),
                        new Schema((ConfigObject) properties.get(name), getSchema(), "properties[" + name + "]"), problems);
                described = true;
            }
            if (patternProperties != null) {
                for (Map.Entry<String, ConfigValue> pattern : patternProperties.entrySet()) {
                    // Patterns match with find, not a whole-name match, so "^a" matches "abc" and
                    // "x" matches "box". One member can match several patterns and is checked
                    // against each.
                    if (matches(object, pattern.getKey(), name, problems) && pattern.getValue() instanceof ConfigObject) {
                        getValidator().validate(memberPath, member.getValue(), new Schema((ConfigObject) pattern.getValue(),
                                getSchema(), "patternProperties[" + pattern.getKey() + "]"), problems);
                        described = true;
                    }
                }
            }
            // For example, with properties {a} and additionalProperties false, the value {a, b}
            // reports b. When additionalProperties is true or absent, b is accepted unchecked.
            if (!described && additional != null) {
                if (additional.valueType() == ConfigValueType.OBJECT) {
                    getValidator().validate(memberPath, member.getValue(),
                            new Schema((ConfigObject) additional, getSchema(), "additionalProperties"), problems);
                } else if (Boolean.FALSE.equals(additional.unwrapped())) {
                    // The problem is placed at the member's origin rather than the object's.
                    report(object, member.getValue(), ValidationProblem.ProblemType.ObjectInvalidProperty,
                            SchemaMessageBundle.OBJECT_TYPE_VALIDATOR_OBJECT_INVALID_PROPERTY, name, problems);
                }
            }
        }

        ConfigValue required = schema.get(Schema.Property.REQUIRED.toString());
        ValueDescriptor<List<String>> requiredNames;
        // A required value that is not a list of strings is ignored. Presence is tested with
        // containsKey, so a member set to null still counts as present.
        if (required != null && (requiredNames = ValueDescriptorFactory.asStringList(Schema.Property.REQUIRED.toString(), required)) != null) {
            for (String name : requiredNames.getValue()) {
                if (!object.getValue().containsKey(name)) {
                    // Each missing name is reported separately, at the object's origin.
                    report(object, value, ValidationProblem.ProblemType.ObjectMissingRequiredProperty,
                            SchemaMessageBundle.OBJECT_TYPE_VALIDATOR_OBJECT_MISSING_REQUIRED_PROPERTY, name, problems);
                }
            }
        }

        Long maxProperties = TypeValidatorFactory.longKeyword(schema, Schema.Property.MAX_PROPERTIES);
        // The counts include every member, whether or not a schema described it.
        if (maxProperties != null && object.getValue().size() > maxProperties) {
            report(object, value, ValidationProblem.ProblemType.ObjectTooManyProperties,
                    SchemaMessageBundle.OBJECT_TYPE_VALIDATOR_OBJECT_TOO_MANY_PROPERTIES, maxProperties, problems);
        }
        Long minProperties = TypeValidatorFactory.longKeyword(schema, Schema.Property.MIN_PROPERTIES);
        if (minProperties != null && object.getValue().size() < minProperties) {
            report(object, value, ValidationProblem.ProblemType.ObjectTooFewProperties,
                    SchemaMessageBundle.OBJECT_TYPE_VALIDATOR_OBJECT_TOO_FEW_PROPERTIES, minProperties, problems);
        }

        ConfigObject dependencies = objectKeyword(schema, Schema.Property.DEPENDENCIES);
        if (dependencies != null) {
            for (Map.Entry<String, ConfigValue> dependency : BasicUtils.predictableOrder(dependencies).entrySet()) {
                // A dependency applies only when its key is present in the value.
                if (!object.getValue().containsKey(dependency.getKey())) {
                    continue;
                }
                // In the object form, the whole object is validated again against another schema,
                // under the same path.
                if (dependency.getValue().valueType() == ConfigValueType.OBJECT) {
                    getValidator().validate(path, value, new Schema((ConfigObject) dependency.getValue(), getSchema(),
                            "dependencies[" + dependency.getKey() + "]"), problems);
                    continue;
                }
                ValueDescriptor<List<String>> names = ValueDescriptorFactory.asStringList(dependency.getKey(), dependency.getValue());
                // In the list form, dependencies {a=["b"]} on {a=1} reports b as missing. A list
                // that is not all strings is ignored.
                for (String name : names == null ? List.<String>of() : names.getValue()) {
                    if (!object.getValue().containsKey(name)) {
                        report(object, value, ValidationProblem.ProblemType.ObjectMissingRequiredDependentProperty,
                                SchemaMessageBundle.OBJECT_TYPE_VALIDATOR_OBJECT_MISSING_REQUIRED_DEPENDENT_PROPERTY,
                                name + "\", \"" + dependency.getKey(), problems);
                    }
                }
            }
        }
        new NoTypeValidator(getSchema(), getValidator()).validate(path, value, problems);
    }

    /**
     * @return whether a property name matches a patternProperties pattern; a pattern that is not a
     *         regular expression matches nothing and is reported
     */
    private boolean matches(ValueDescriptor<ConfigObject> object, String pattern, String name, ValidationProblemList problems) {
        try {
            // Compiled for each member, so a bad pattern is reported once per member of the
            // object.
            return Pattern.compile(pattern).matcher(name).find();
        } catch (PatternSyntaxException e) {
            problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error, ValidationProblem.ProblemType.SchemaInvalid,
                    object.getOrigin(), MessageFormat.format(SchemaMessageBundle.PROPERTIES_PROPERTY_HANDLER_INVALID_PROPERTY_PATTERN,
                            pattern, e.getDescription())));
            return false;
        }
    }

    /**
     * The message arguments are the owner description, the detail, and the member count; the
     * origin is whichever value is passed as at.
     */
    private void report(ValueDescriptor<ConfigObject> object, ConfigValue at, ValidationProblem.ProblemType type, String message,
            Object detail, ValidationProblemList problems) {
        problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error, type, new ValidatorOrigin(at.origin()),
                createErrorMessage(object, type, MessageFormat.format(message, object.getValueOwnerDescription(), detail,
                        object.getValue().size()))));
    }

    private static ConfigObject objectKeyword(ConfigObject schema, Schema.Property property) {
        ConfigValue value = schema.get(property.toString());
        return value instanceof ConfigObject ? (ConfigObject) value : null;
    }
}

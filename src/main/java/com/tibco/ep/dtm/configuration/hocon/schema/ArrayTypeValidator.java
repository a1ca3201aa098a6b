/*
 * Checks an array value against its schema. The member schemas go first, each sent back through
 * the Validator with a path such as "list[2]". The size limits follow, then uniqueness, then the
 * general keywords through NoTypeValidator. Problems are added to the shared list rather than
 * thrown, so one pass reports every failing member.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Validates an array: items (one schema for all, or one a position with additionalItems for the
 * rest), minItems, maxItems and uniqueItems.
 */
class ArrayTypeValidator extends TypeValidator {

    ArrayTypeValidator(Schema schema, Validator validator) {
        super(schema, validator);
    }

    @Override
    void validate(String path, ConfigValue value, ValidationProblemList problems) {
        ValueDescriptor<List<ConfigValue>> array = ValueDescriptorFactory.asConfigValueList(path, value, getSchema(), problems);
        // A value that is not an array gives null, and no array keyword is checked.
        if (array == null) {
            return;
        }
        ConfigObject schema = getSchema().asConfigObject();
        List<ConfigValue> members = array.getValue();
        ConfigValue items = schema.get(Schema.Property.ITEMS.toString());
        // items is either one object applied to every member, or a list of objects applied by
        // position. The list form is tried only when the single-object form fails, and with
        // neither form no member schema applies.
        ValueDescriptor<ConfigObject> itemSchema = items == null ? null
                : ValueDescriptorFactory.asConfigObject(Schema.Property.ITEMS.toString(), items);
        ValueDescriptor<List<ConfigObject>> itemSchemas = items == null || itemSchema != null ? null
                : ValueDescriptorFactory.asConfigObjectList(Schema.Property.ITEMS.toString(), items);
        ConfigValue additional = schema.get(Schema.Property.ADDITIONAL_ITEMS.toString());
        for (int i = 0; i < members.size(); i++) {
            // A null path is the root, so members are named "[0]", "[1]" and so on.
            String member = (path == null ? "" : path) + "[" + i + "]";
            if (itemSchema != null) {
                getValidator().validate(member, members.get(i), new Schema(itemSchema.getValue(), getSchema(), "items"), problems);
            } else if (itemSchemas != null && i < itemSchemas.getValue().size()) {
                getValidator().validate(member, members.get(i),
                        new Schema(itemSchemas.getValue().get(i), getSchema(), "items[" + i + "]"), problems);
            } else if (itemSchemas != null && additional != null) {
                if (additional.valueType() == ConfigValueType.OBJECT) {
                    getValidator().validate(member, members.get(i),
                            new Schema((ConfigObject) additional, getSchema(), "additionalItems"), problems);
                } else if (Boolean.FALSE.equals(additional.unwrapped())) {
                    report(array, ValidationProblem.ProblemType.ArrayNoAdditionalItemSchema,
                            SchemaMessageBundle.ARRAY_TYPE_VALIDATOR_ARRAY_NO_ADDITIONAL_ITEMS_SCHEMA, i, problems);
                }
            }
        }
        Long maxItems = TypeValidatorFactory.longKeyword(schema, Schema.Property.MAX_ITEMS);
        // For example, three members with maxItems 2 gives ArrayTooBig.
        if (maxItems != null && members.size() > maxItems) {
            report(array, ValidationProblem.ProblemType.ArrayTooBig, SchemaMessageBundle.ARRAY_TYPE_VALIDATOR_ARRAY_TOO_BIG,
                    maxItems, problems);
        }
        Long minItems = TypeValidatorFactory.longKeyword(schema, Schema.Property.MIN_ITEMS);
        if (minItems != null && members.size() < minItems) {
            report(array, ValidationProblem.ProblemType.ArrayTooSmall, SchemaMessageBundle.ARRAY_TYPE_VALIDATOR_ARRAY_TOO_SMALL,
                    minItems, problems);
        }
        ConfigValue unique = schema.get(Schema.Property.UNIQUE_ITEMS.toString());
        // Members are compared by their unwrapped Java values, so objects compare by content. Only
        // the first repeat is reported, because of the break.
        if (unique != null && Boolean.TRUE.equals(unique.unwrapped())) {
            Set<Object> seen = new HashSet<>();
            for (ConfigValue member : members) {
                if (!seen.add(member.unwrapped())) {
                    report(array, ValidationProblem.ProblemType.ArrayElementsNotUnique,
                            SchemaMessageBundle.ARRAY_TYPE_VALIDATOR_ARRAY_ELEMENTS_NOT_UNIQUE, member.unwrapped(), problems);
                    break;
                }
            }
        }
        // Keywords that are not specific to arrays are checked against the same value.
        new NoTypeValidator(getSchema(), getValidator()).validate(path, value, problems);
    }

    /**
     * The message arguments are the owner description, the member count, and the detail as text;
     * for additionalItems the detail is the index.
     */
    private void report(ValueDescriptor<List<ConfigValue>> array, ValidationProblem.ProblemType type, String message,
            Object detail, ValidationProblemList problems) {
        problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error, type, array.getOrigin(),
                createErrorMessage(array, type, MessageFormat.format(message, array.getValueOwnerDescription(),
                        array.getValue().size(), String.valueOf(detail)))));
    }
}

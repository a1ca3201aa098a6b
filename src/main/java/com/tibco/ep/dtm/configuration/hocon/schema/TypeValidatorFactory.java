/*
 * Maps each schema type to the validator that checks values of that type and holds small helpers
 * shared by those validators. createValidatorForType is the only place that decides which
 * validator class handles a type, so a new Schema.Type needs a case here or it reaches the
 * internal-error branch. longKeyword reads numeric bounds leniently, and memberDescription builds
 * the dotted owner names used in messages.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.logging.InternalErrorException;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

import java.text.MessageFormat;

/**
 * Makes the validator for a schema type.
 */
final class TypeValidatorFactory {

    private TypeValidatorFactory() {
    }

    /**
     * @param type the type, or null for a schema without one
     */
    static TypeValidator createValidatorForType(Schema.Type type, Schema schema, Validator validator) {
        // A schema without a type still has its general keywords checked.
        if (type == null) {
            return new NoTypeValidator(schema, validator);
        }
        switch (type) {
        case OBJECT:
            return new ObjectTypeValidator(schema, validator);
        case ARRAY:
            return new ArrayTypeValidator(schema, validator);
        case STRING:
            return new StringTypeValidator(schema, validator);
        case NUMBER:
            // One class serves both numeric types; the flag makes it demand a whole number for
            // INTEGER.
            return new NumberTypeValidator(schema, validator, false);
        case INTEGER:
            return new NumberTypeValidator(schema, validator, true);
        case INTEGER_WITH_UNIT_SUFFIX:
            return new IntegerWithUnitSuffixTypeValidator(schema, validator);
        case BOOLEAN:
            // Each lambda counts as a match when the descriptor factory returns a value, and the
            // factory records the problem when it returns null.
            return new SimpleTypeValidator(schema, validator,
                    (owner, value, s, problems) -> ValueDescriptorFactory.asBoolean(owner, value, s, problems) != null);
        case NULL:
            return new SimpleTypeValidator(schema, validator,
                    (owner, value, s, problems) -> ValueDescriptorFactory.asNull(owner, value, s, problems) != null);
        default:
            // Reached only for an enum constant with no case above.
            throw new InternalErrorException(MessageFormat.format(SchemaMessageBundle.TYPE_VALIDATOR_FACTORY_UNKNOWN_TYPE, type));
        }
    }

    /**
     * @return the value of a whole-number keyword of a schema, or null when it has none
     */
    static Long longKeyword(ConfigObject schema, Schema.Property property) {
        ConfigValue value = schema.get(property.toString());
        // A keyword whose value cannot be read as a whole number gives null, the same as a missing
        // one, so callers skip that bound instead of failing.
        ValueDescriptor<Long> number = value == null ? null : ValueDescriptorFactory.asLong(property.toString(), value);
        return number == null ? null : number.getValue();
    }

    /**
     * @return the description of a member of the value that owner describes
     */
    static String memberDescription(String owner, String member) {
        // A null owner means a top-level member: owner "a" and member "b" give "a.b", and a null
        // owner with member "b" gives "b".
        return owner == null ? member : owner + "." + member;
    }
}

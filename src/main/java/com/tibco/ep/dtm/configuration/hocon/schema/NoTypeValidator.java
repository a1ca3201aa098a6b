/*
 * Checks one config value against the schema keywords that do not depend on TYPE: anyOf, allOf,
 * enum, merge, not, oneOf and deprecated. validate wraps the value in a ValueDescriptor and runs
 * each check in a fixed order, all appending to the caller's ValidationProblemList. The subschema
 * checks call back into the shared Validator from getValidator(), so nested schemas go through
 * full validation again. anyOf, oneOf and not validate into scratch lists and copy detail problems
 * into the caller's list only when the keyword fails.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigValue;

import java.text.MessageFormat;
import java.util.List;

/**
 * A Validator that can validate values that don't have a TYPE or have a TYPE
 * but don't need to validate the TYPE.
 */
class NoTypeValidator extends TypeValidator {

    /**
     * The Validator passed here is the one every subschema check below recurses through, and its
     * schema loader is used for merge.
     */
    NoTypeValidator(Schema schema, Validator validator) {
        super(schema, validator);
    }

    /**
     * Validate an arbitrary ConfigValue, ignoring TYPE.
     * 
     * @param valueOwnerDesc
     *            The description of the value that owns configValue.
     * @param configValue
     *            The value being validated. It must not be null.
     * @param problems
     *            Add the problems to this list if a problem occurs.
     * @see com.tibco.ep.dtm.configuration.hocon.schema.TypeValidator
     * #validate(java.lang.String,
     * com.typesafe.config.ConfigValue,
     * com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList)
     */
    @Override
    void validate(String valueOwnerDesc, ConfigValue configValue,
            ValidationProblemList problems) {

        // Only the value and the problem list are asserted non-null; valueOwnerDesc is passed
        // through unchecked into trace output and messages.
        BasicUtils.assertNotNull("configValue", configValue);
        BasicUtils.assertNotNull("problems", problems);

        DEBUG_LOGGER.trace("validating \"{}\" at {} as no-type",
                valueOwnerDesc, configValue.origin().description());

        // The descriptor carries the owner description, the value and its origin, so each check
        // can report where the failing value came from.
        ValueDescriptor<ConfigValue> valueDesc = ValueDescriptorFactory
                .asConfigValue(valueOwnerDesc, configValue);

        // No check depends on an earlier one, and all of them run even after a failure, so one
        // value can collect errors from several keywords; any deprecation warning is added last.
        validateAnyOf(valueDesc, problems);
        validateAllOf(valueDesc, problems);
        validateEnum(valueDesc, problems);
        validateMerge(valueDesc, problems);
        validateNot(valueDesc, problems);
        validateOneOf(valueDesc, problems);
        validateDeprecated(valueDesc, problems);
    }

    private void
            validateAnyOf(ValueDescriptor<ConfigValue> valueDesc,
                    ValidationProblemList problems) {
        // Problems from non-matching alternatives collect here rather than in the caller's list,
        // so a value that matches any alternative reports nothing from the others.
        ValidationProblemList anyOfSchemaProblems = new ValidationProblemList();

        boolean thisSchemaMatches = false;
        List<Schema> anyOfSchemas = new AnyOfPropertyHandler()
                .handleProperty(getSchema());
        if (!anyOfSchemas.isEmpty()) {
            for (Schema anyOfSchema : anyOfSchemas) {
                // The scratch list accumulates across alternatives, so a match is detected by an
                // unchanged error count; warnings do not count. For example, if the first
                // alternative adds 2 errors and the second adds none, the counts go 0 to 2 and
                // then stay at 2, so the second matches.
                int currentErrorCount = anyOfSchemaProblems.getErrorCount();
                getValidator().validate(valueDesc.getValueOwnerDescription(),
                        valueDesc.getValue(), anyOfSchema, anyOfSchemaProblems);
                if (currentErrorCount == anyOfSchemaProblems.getErrorCount()) {
                    thisSchemaMatches = true;
                    // Stopping at the first match means later alternatives are never validated and
                    // contribute no problems.
                    break;
                }
            }
            if (!thisSchemaMatches) {
                problems.add(new ValidationProblem(
                        ValidationProblem.SeverityLevel.Error,
                        ValidationProblem.ProblemType.AnyOfOperatorInvalid,
                        valueDesc.getOrigin(), createErrorMessage(
                                valueDesc,
                                ValidationProblem.ProblemType.AnyOfOperatorInvalid,
                                MessageFormat.format(
                                        SchemaMessageBundle.NO_TYPE_VALIDATOR_ANYOF_OPERATOR_INVALID, // user-visible
                                        valueDesc.getValueOwnerDescription()))));
                // On failure, the summary error comes first, followed by every alternative's
                // errors as detail.
                problems.addAll(anyOfSchemaProblems);
            }
        }
    }

    private void
            validateAllOf(ValueDescriptor<ConfigValue> valueDesc,
                    ValidationProblemList problems) {

        // Unlike anyOf, each allOf subschema validates straight into the caller's list, so every
        // failure of every subschema is reported; an empty list adds nothing.
        List<Schema> allOfSchemas = new AllOfPropertyHandler()
                .handleProperty(getSchema());
        for (Schema allOfSchema : allOfSchemas) {
            getValidator().validate(valueDesc.getValueOwnerDescription(),
                    valueDesc.getValue(), allOfSchema, problems);
        }
    }

    private void
            validateOneOf(ValueDescriptor<ConfigValue> valueDesc,
                    ValidationProblemList problems) {

        final List<Schema> oneOfSchemas = new OneOfPropertyHandler()
                .handleProperty(getSchema());
        // Every alternative is validated, with no early exit, because the count must be exactly
        // one. For example, with three alternatives of which two match, nMatches is 2 and the
        // too-many error is built with 3 and 2.
        int nMatches = 0;
        if (!oneOfSchemas.isEmpty()) {

            // A schema matches when validating against it adds no errors.
            ValidationProblemList oneOfSchemaProblems = new ValidationProblemList();
            for (Schema oneOfSchema : oneOfSchemas) {
                int currentErrorCount = oneOfSchemaProblems.getErrorCount();
                getValidator().validate(valueDesc.getValueOwnerDescription(),
                        valueDesc.getValue(), oneOfSchema, oneOfSchemaProblems);
                if (oneOfSchemaProblems.getErrorCount() == currentErrorCount) {
                    nMatches++;
                }
            }
            // The detail problems are not copied in this case, because the alternatives that
            // matched added no errors and the others are not the cause.
            if (nMatches > 1) { // too many matched

                problems.add(new ValidationProblem(
                        ValidationProblem.SeverityLevel.Error,
                        ValidationProblem.ProblemType.OneOfOperatorInvalid,
                        valueDesc.getOrigin(), createErrorMessage(
                                valueDesc,
                                ValidationProblem.ProblemType.OneOfOperatorInvalid,
                                MessageFormat.format(
                                        SchemaMessageBundle.NO_TYPE_VALIDATOR_ONEOF_OPERATOR_INVALID_TOO_MANY, // user-visible
                                        valueDesc.getValueOwnerDescription(),
                                        oneOfSchemas.size(), nMatches))));

            } else if (nMatches == 0) { // none matched

                final String msg = MessageFormat.format(
                        SchemaMessageBundle.NO_TYPE_VALIDATOR_ONEOF_OPERATOR_INVALID_NONE, // user-visible
                        valueDesc.getValueOwnerDescription(),
                        oneOfSchemas.size());
                problems.add(new ValidationProblem(
                        ValidationProblem.SeverityLevel.Error,
                        ValidationProblem.ProblemType.OneOfOperatorInvalid,
                        valueDesc.getOrigin(), createErrorMessage(valueDesc,
                                ValidationProblem.ProblemType.OneOfOperatorInvalid,
                                msg)));
                // When nothing matches, each alternative's errors are appended after the summary
                // to show why each one failed.
                problems.addAll(oneOfSchemaProblems);
            }
        }
    }

    private void
            validateNot(ValueDescriptor<ConfigValue> valueDesc,
                    ValidationProblemList problems) {

        // A null result means the schema has no NOT property. The value fails when it passes the
        // not schema, and that schema's own problems are always discarded, because failing it is
        // the wanted outcome.
        Schema notSchema = new NotPropertyHandler().handleProperty(getSchema());
        if (notSchema != null) {
            ValidationProblemList thisSchemasProblems = new ValidationProblemList();
            getValidator().validate(valueDesc.getValueOwnerDescription(),
                    valueDesc.getValue(), notSchema, thisSchemasProblems);
            if (!thisSchemasProblems.hasErrors()) {
                problems.add(new ValidationProblem(
                        ValidationProblem.SeverityLevel.Error,
                        ValidationProblem.ProblemType.NotOperatorInvalid,
                        valueDesc.getOrigin(), createErrorMessage(valueDesc,
                                ValidationProblem.ProblemType.NotOperatorInvalid,
                                MessageFormat.format(
                                        SchemaMessageBundle.NO_TYPE_VALIDATOR_NOT_OPERATOR_INVALID, // user-visible
                                        valueDesc.getValueOwnerDescription()))));
            }
        }
    }

    private void validateMerge(ValueDescriptor<ConfigValue> valueDesc,
            ValidationProblemList problems) {
        // The handler receives the caller's problem list directly, so trouble building the merged
        // schema is reported there; a null result skips validation.
        Schema mergedSchema = new MergePropertyHandler(
                getValidator().getSchemaLoader())
                        .handleProperty(getSchema(), problems);
        if (mergedSchema != null) {
            getValidator().validate(valueDesc.getValueOwnerDescription(),
                    valueDesc.getValue(), mergedSchema, problems);
        }
    }

    private void validateEnum(ValueDescriptor<ConfigValue> valueDesc,
            ValidationProblemList problems) {

        ConfigValue enumConfigValue = this.getSchema().asConfigObject()
                .get(Schema.Property.ENUM.toString());
        // A schema without ENUM has no enum constraint.
        if (enumConfigValue == null) {
            return;
        }
        ValueDescriptor<List<ConfigValue>> enumValuesDesc = ValueDescriptorFactory
                .asConfigValueList(Schema.Property.ENUM.toString(), enumConfigValue);
        // When ENUM cannot be read as a list, the check is silently skipped.
        if (enumValuesDesc == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        boolean matched = false;
        // Matching compares the unwrapped Java objects, so the string "1" does not equal the
        // number 1. An empty enum list matches nothing, so any value fails.
        for (ConfigValue enumValue : enumValuesDesc.getValue()) {
            if (first) {
                first = false;
            } else {
                sb.append(", ");
            }
            // The list is built only for the message, and it is complete only when no value
            // matches, which is the one case it is used. For example, enum [a, b] and value c give
            // "a", "b".
            sb.append('\"');
            sb.append(enumValue.unwrapped());
            sb.append('\"');
            if (enumValue.unwrapped().equals(valueDesc.getValue().unwrapped())) {
                matched = true;
                break;
            }
        }
        if (!matched) {
            problems.add(new ValidationProblem(
                    ValidationProblem.SeverityLevel.Error,
                    ValidationProblem.ProblemType.EnumInvalid,
                    valueDesc.getOrigin(), createErrorMessage(valueDesc,
                            ValidationProblem.ProblemType.EnumInvalid,
                            MessageFormat.format(
                                    SchemaMessageBundle.NO_TYPE_VALIDATOR_ENUM_INVALID, // user-visible
                                    valueDesc.getValueOwnerDescription(),
                                    valueDesc.getDescription(), sb))));
        }
    }

    private void validateDeprecated(ValueDescriptor<ConfigValue> valueDesc,
            ValidationProblemList problems) {

        String deprecatedInfo;
        // Deprecation is reported as a Warning, so it does not count toward the error counts that
        // anyOf and oneOf use to decide a match.
        if ((deprecatedInfo = getDeprecatedIndicator(this.getSchema())) != null) {
            problems.add(new ValidationProblem(
                    ValidationProblem.SeverityLevel.Warning,
                    ValidationProblem.ProblemType.DeprecatedProperty,
                    valueDesc.getOrigin(), createErrorMessage(valueDesc,
                            ValidationProblem.ProblemType.DeprecatedProperty,
                            MessageFormat.format(
                                    SchemaMessageBundle.NO_TYPE_VALIDATOR_DEPRECATED_PROPERTY, // user-visible
                                    valueDesc.getValueOwnerDescription(),
                                    deprecatedInfo))));
        }
    }

    /**
     * Returns a generic description when DEPRECATED is boolean true, the property's own text when
     * it reads as a string, and null when it is absent or neither reading applies. It is static
     * and reads only the given schema, not this validator's state.
     */
    static String getDeprecatedIndicator(Schema schema) {

        ConfigValue deprecatedConfigValue;
        if ((deprecatedConfigValue = schema.asConfigObject()
                .get(Schema.Property.DEPRECATED.toString())) != null) {

            ValueDescriptor<Boolean> deprecatedBooleanDesc;
            if ((deprecatedBooleanDesc = ValueDescriptorFactory.asBoolean(
                    Schema.Property.DEPRECATED.toString(),
                    deprecatedConfigValue)) != null
                    && deprecatedBooleanDesc.getValue().booleanValue()) {
                return SchemaMessageBundle.NO_TYPE_VALIDATOR_NO_DEPRECATION_INFO_DESC;
            }
            ValueDescriptor<String> deprecatedStringDesc;
            if ((deprecatedStringDesc = ValueDescriptorFactory.asString(
                    Schema.Property.DEPRECATED.toString(),
                    deprecatedConfigValue, false)) != null) {
                return deprecatedStringDesc.getValue();
            }
        }
        return null;
    }
}

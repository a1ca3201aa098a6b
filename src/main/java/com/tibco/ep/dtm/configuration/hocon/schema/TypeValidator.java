package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TypeValidator provides detailed validation functionality for individual types of values.
 *
 */
abstract class TypeValidator {
    // Debug message logger
    protected static Logger DEBUG_LOGGER = LoggerFactory.getLogger(TypeValidator.class);
    // The Schema under which this TypeValidator is operating
    private final Schema schema;
    // The Validator that owns this TypeValidator
    private final Validator validator;

    /**
     * schema supplies the custom error messages used by createErrorMessage. Both references are
     * fixed for the life of this validator.
     */
    TypeValidator(Schema schema, Validator validator) {
        BasicUtils.assertNotNull("schema", schema);
        BasicUtils.assertNotNull("validator", validator);
        this.schema = schema;
        this.validator = validator;
    }

    /**
     * Validation method that provides the core schema-specific type-related validation functionality.
     *
     * @param path             the path string corresponding to the value being validated.
     * @param schemaConfigNode the ConfigValue to validate
     * @param problems         the ValidationProblemList to use for reporting any problems encountered with the validation.
     */
    abstract void validate(String path, ConfigValue schemaConfigNode, ValidationProblemList problems);

    // Return the Schema under which this TypeValidator is operating.
    protected Schema getSchema() {
        return schema;
    }

    // Return the Validator that owns this TypeValidator.
    protected Validator getValidator() {
        return validator;
    }

    // Creates an appropriate error message for the specified problem type and value descriptor.
    // If the Schema contains custom error messages, the appropriate custom message is used if
    // one is defined for the specified problem type; otherwise, the default error
    // message is used.
    protected String createErrorMessage(ValueDescriptor<?> valueDesc,
                                        ValidationProblem.ProblemType problemType,
                                        String defaultErrorMessage) {
        // The two descriptions are only substituted into a custom message. The default message is
        // returned unchanged, so it must already contain whatever it needs to say about the value.
        return ValidationProblem.createErrorMessage(schema, problemType, valueDesc.getValueOwnerDescription(),
                valueDesc.getDescription(), defaultErrorMessage);
    }
}

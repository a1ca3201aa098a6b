package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ValidationProblem represents a validation problem found while checking a
 * ConfigObject against a Schema. A "problem" may be a constraint violation or
 * simply an inconsistency between the schema and the ConfigObject.
 * <p>
 * A validation problem has a severity level and a description and is associated
 * with some path in the ConfigObject being validated (captured as a
 * ValidatorOrigin instance).
 *
 */
public class ValidationProblem {
    /**
     * SeverityLevel is an enumeration representing the possible severity levels of a
     * validation problem.
     */
    public enum SeverityLevel {
        /**
         * These constant names open every toString line, for example "Error ...: description".
         * Renaming one changes that output.
         */
        Error, // An error that prevented validation of data
        Warning // A problem that may be a failure to satisfy unlikely constraints or could
        // be a known general problem acknowledged by schema editors
    }

    /**
     * ProblemType is an enumeration representing the type of a validation problem.
     */
    public enum ProblemType {
        /**
         * <code>anyOf</code> combination rule invalid
         */
        AnyOfOperatorInvalid,
        /**
         * array contains one or more duplicate elements when duplicates are not allowed
         */
        ArrayElementsNotUnique,
        /**
         * array contains ConfigValue element(s) not allowed by any "items" definition and
         * no schema specified to define the types of the elements
         */
        ArrayNoAdditionalItemSchema,
        /**
         * array has more elements than allowed by "maxItems"
         */
        ArrayTooBig,
        /**
         * array has fewer elements than allowed by "minItems"
         */
        ArrayTooSmall,
        /**
         * Use of a deprecated property
         */
        DeprecatedProperty,
        /**
         * Enumerated values instance does not match any of its enumerated values
         */
        EnumInvalid,
        /**
         * The values could not be extracted from a ConfigObject due to a syntax error in
         * the HOCON data that was read
         */
        HOCONSyntaxError,
        /**
         * ConfigValue is an integer but not a power-of-two multiple
         */
        IntegerNotPowerOfTwo,
        /**
         * ConfigValue is an integer with suffix but the suffix is invalid
         */
        IntegerUnitSuffixInvalid,
        /**
         * The values could not be extracted from a ConfigObject due to an error reading an
         * input resource
         */
        IOError,
        /**
         * Multiple type validation errors
         */
        MultiTypeValidationFailure,
        /**
         * Value could be validated as multiple implicit HOCON value types
         */
        MultipleImplicitTypes,
        /**
         * <code>not</code> combination rule invalid
         */
        NotOperatorInvalid,
        /**
         * &lt;number-validation rule; please refer to JSON schema specification&gt;
         */
        NumberNotMultiple,
        /**
         * &lt;number-validation rule; please refer to JSON schema specification&gt;
         */
        NumberTooBig,
        /**
         * &lt;number-validation rule; please refer to JSON schema specification&gt;
         */
        NumberTooSmall,
        /**
         * &lt;conditional validation-specific rule; please refer to JSON schema specification&gt;
         */
        ObjectConditionalValidationFailure,
        /**
         * non-matching property in a ConfigObject where no schema is defined by the
         * "additionalProperties" constraint
         */
        ObjectInvalidProperty,
        /**
         * <code>required</code> combination rule requires one or more property(ies) to
         * be present but they were not
         */
        ObjectMissingRequiredDependentProperty,
        /**
         * <code>required</code> object or item combination rule requires one or more
         * property(ies) to be present but they were not
         */
        ObjectMissingRequiredProperty,
        /**
         * &lt;object-validation rule; please refer to JSON schema specification&gt;
         */
        ObjectTooFewProperties,
        /**
         * &lt;object-validation rule; please refer to JSON schema specification&gt;
         */
        ObjectTooManyProperties,
        /**
         * <code>oneOf</code> combination rule invalid
         */
        OneOfOperatorInvalid,
        /**
         * Schema has one or more problems as detected during initial validation prior to
         * processing or use
         */
        SchemaInvalid,
        /**
         * Schema could not be found based on a SchemaReference (URL)
         */
        SchemaNotFound,
        /**
         * a SchemaReference is invalid
         */
        SchemaReferenceInvalid,
        /**
         * a string value has empty string contents
         */
        StringEmpty,
        /**
         * a string value is not a valid absolute file path (per java.io.File)
         */
        StringInvalidAbsoluteFilePath,
        /**
         * a string value is not a valid date
         */
        StringInvalidDate,
        /**
         * a string value is not a valid date-time string
         */
        StringInvalidDateTime,
        /**
         * a string value is not a valid email address
         */
        StringInvalidEmail,
        /**
         * a string value is not a valid file path (per java.io.File)
         */
        StringInvalidFilePath,
        /**
         * a string value is not a valid HOCON value
         */
        StringInvalidHOCON,
        /**
         * a string value is not a valid host name
         */
        StringInvalidHostName,
        /**
         * a string value is not a valid IPV4 address
         */
        StringInvalidIPV4,
        /**
         * a string value is not a valid IPV6 address
         */
        StringInvalidIPV6,
        /**
         * a string value is not a valid Infiniband address
         */
        StringInvalidInfinibandAddress,
        /**
         * a string value is not a valid Java class name
         */
        StringInvalidJavaClass,
        /**
         * a string value is not a valid KCS date
         */
        StringInvalidKCSDate,
        /**
         * a string value is not a valid Maven version
         */
        StringInvalidMavenVersion,
        /**
         * a string value is not a valid Maven version range
         */
        StringInvalidMavenVersionRange,
        /**
         * a string value is not a valid regular expression pattern
         */
        StringInvalidRegexp,
        /**
         * a string value is does not match the constraining regular expression pattern
         */
        StringInvalidRegexpMatch,
        /**
         * a string value is not a valid time
         */
        StringInvalidTime,
        /**
         * a string value is not a valid URI
         */
        StringInvalidURI,
        /**
         * &lt;string-validation rule; please refer to JSON schema specification&gt;
         */
        StringTooLong,
        /**
         * &lt;string-validation rule; please refer to JSON schema specification&gt;
         */
        StringTooShort,
        /**
         * ConfigObject had a ConfigValue of one type when it was expected to be another
         * (unless "allowConversion" is true)
         */
        ValueWrongType
    }

    // Severity level of this problem
    private final SeverityLevel severityLevel;
    // Problem type
    private final ProblemType type;
    // Origin of this validation problem
    private final ValidatorOrigin origin;
    // Description of this validation problem
    private final String description;

    /**
     * All four values are required. toString calls origin.toStringWithPreamble(), so origin must
     * never be null.
     */
    ValidationProblem(SeverityLevel severityLevel, ProblemType type, ValidatorOrigin origin, String description) {
        BasicUtils.assertNotNull("severityLevel", severityLevel);
        BasicUtils.assertNotNull("type", type);
        BasicUtils.assertNotNull("origin", origin);
        BasicUtils.assertNotNull("description", description);
        this.severityLevel = severityLevel;
        this.type = type;
        this.origin = origin;
        this.description = description;
    }

    public SeverityLevel getSeverityLevel() {
        return severityLevel;
    }

    public ProblemType getType() {
        return type;
    }

    public ValidatorOrigin getOrigin() {
        return origin;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // The format is "<severity> <origin with preamble>: <description>".
        StringBuilder sb = new StringBuilder();
        sb.append(severityLevel);
        sb.append(' ');
        sb.append(origin.toStringWithPreamble());
        sb.append(": ");
        sb.append(description);
        return sb.toString();
    }

    // Creates an appropriate error message for a validation problem based on the problem type,
    // the schema in which the problem is detected and the default error message for the problem.
    // If the Schema contains custom error messages, the appropriate custom message is used if
    // one is defined for the specified problem type; otherwise, the default error message is used.
    // A custom error message may include the {valueOwnerDescription} and {valueDescription}
    // tokens, which are replaced with the given descriptions in the final error message.
    static String createErrorMessage(Schema schema, ProblemType problemType, String valueOwnerDescription, String valueDescription, String defaultErrorMessage) {
        BasicUtils.assertNotNull("schema", schema);
        BasicUtils.assertNotNull("problemType", problemType);
        BasicUtils.assertNotNull("valueOwnerDescription", valueOwnerDescription);
        BasicUtils.assertNotNull("valueDescription", valueDescription);
        BasicUtils.assertNotNull("defaultErrorMessage", defaultErrorMessage);

        // See if there are any custom error messages and if one is defined for the specified problem type.
        ConfigValue cv;
        {
            // Each step of the lookup must succeed before the next one runs. If a property is
            // missing or a descriptor comes back null, that entry is skipped, and if nothing is
            // left the default message is used.
            if ((cv = schema.asConfigObject().get(Schema.Property.CUSTOM_ERROR_MESSAGES.toString())) != null) {
                ValueDescriptor<List<ConfigObject>> customErrorMessages = ValueDescriptorFactory.asConfigObjectList(Schema.Property.CUSTOM_ERROR_MESSAGES.toString(), cv);
                if (customErrorMessages != null) {
                    // Entries are tried in list order and the first match wins. A catch-all
                    // pattern such as ".*" placed early hides every entry after it.
                    for (ConfigObject customErrorMessage : customErrorMessages.getValue()) {
                        if ((cv = customErrorMessage.get(Schema.Property.MATCHES_PROBLEM_TYPE.toString())) != null) {
                            ValueDescriptor<String> matchesProblemTypeDesc = ValueDescriptorFactory.asString(Schema.Property.MATCHES_PROBLEM_TYPE.toString(), cv, false);
                            if (matchesProblemTypeDesc != null) {
                                if ((cv = customErrorMessage.get(Schema.Property.MESSAGE.toString())) != null) {
                                    ValueDescriptor<String> messageDesc = ValueDescriptorFactory.asString(Schema.Property.MESSAGE.toString(), cv, false);
                                    if (messageDesc != null) {
                                        // Pattern.matches needs the whole name to match, and the
                                        // name is the enum constant, e.g. "StringTooLong". So
                                        // "Object.*" matches ObjectInvalidProperty, but "Object"
                                        // alone matches nothing. Renaming a ProblemType constant
                                        // changes which custom patterns match it. A malformed
                                        // pattern throws PatternSyntaxException out of this
                                        // method, and the pattern is compiled again on every call.
                                        if (Pattern.matches(matchesProblemTypeDesc.getValue(), problemType.toString())) {
                                            // Custom error message for the problem type; handle the description tokens
                                            // and quote the replacement text as it may contain regular expressions
                                            // characters that we don't want processed
                                            return (messageDesc.getValue()
                                                    .replaceAll("\\{valueOwnerDescription\\}",
                                                            Matcher.quoteReplacement(valueOwnerDescription)))
                                                    .replaceAll("\\{valueDescription\\}",
                                                            Matcher.quoteReplacement(valueDescription));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // This is reached when the schema has no custom message list or no entry matches
        // problemType.
        return defaultErrorMessage;
    }
}

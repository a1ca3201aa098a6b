/*
 * Accepts either a plain integer, which NumberTypeValidator handles whole, or text such as "512m".
 * The text is scaled to a number before the same number keywords apply, and the general keywords
 * then run against the original text.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validates an integer, or a string of an integer with a unit suffix: k, m, g or t (each 1024 times
 * the one before), optionally followed by b. The number keywords apply to the value with its unit
 * applied.
 */
class IntegerWithUnitSuffixTypeValidator extends TypeValidator {

    /**
     * Whitespace is allowed around the number and after the unit. There is no sign and no decimal
     * point, so "-1k" and "1.5g" are rejected.
     */
    private static final Pattern WITH_SUFFIX = Pattern.compile("\\s*([0-9]+)\\s*([kKmMgGtT]?)[bB]?\\s*");

    IntegerWithUnitSuffixTypeValidator(Schema schema, Validator validator) {
        super(schema, validator);
    }

    @Override
    void validate(String path, ConfigValue value, ValidationProblemList problems) {
        if (value.valueType() != ConfigValueType.STRING) {
            new NumberTypeValidator(getSchema(), getValidator(), true).validate(path, value, problems);
            return;
        }
        ValueDescriptor<String> text = ValueDescriptorFactory.asString(path, value, true, getSchema(), problems);
        Matcher matcher = WITH_SUFFIX.matcher(text.getValue());
        // Text that does not match is reported, and no number keyword is checked.
        if (!matcher.matches()) {
            problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error,
                    ValidationProblem.ProblemType.IntegerUnitSuffixInvalid, text.getOrigin(),
                    createErrorMessage(text, ValidationProblem.ProblemType.IntegerUnitSuffixInvalid, MessageFormat.format(
                            SchemaMessageBundle.INTEGER_WITH_SUFFIX_INTEGER_UNIT_SUFFIX_INVALID, path == null ? "root" : path,
                            text.getValue()))));
            return;
        }
        // The power is the unit's position in "kmgt" plus one. For "2m", indexOf gives 1, so the
        // power is 2 and the value is 2 × 1024² = 2097152.
        int power = "kmgt".indexOf(matcher.group(2).toLowerCase()) + 1;
        // BigDecimal keeps large results such as "8t" (8 × 1024⁴) exact, with no long overflow.
        BigDecimal number = new BigDecimal(matcher.group(1)).multiply(BigDecimal.valueOf(1024).pow(power));
        // Only the number keywords run here, against the scaled value; with maximum 1048576, "2m"
        // is too big.
        new NumberTypeValidator(getSchema(), getValidator(), true)
                .validateNumber(new ValueDescriptor<>(path, number, text.getOrigin()), problems);
        new NoTypeValidator(getSchema(), getValidator()).validate(path, value, problems);
    }
}

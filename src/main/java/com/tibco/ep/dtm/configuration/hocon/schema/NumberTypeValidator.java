/*
 * Checks the numeric keywords. validate reads the value as a long for integer schemas or as a
 * BigDecimal otherwise, then runs validateNumber and the general keywords.
 * IntegerWithUnitSuffixTypeValidator calls validateNumber directly with a value it has already
 * scaled. All comparisons are in BigDecimal, so integer and decimal limits compare exactly.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.math.BigDecimal;
import java.text.MessageFormat;

/**
 * Validates a number or an integer: minimum, maximum, multipleOf and, for an integer, powerOfTwo.
 */
class NumberTypeValidator extends TypeValidator {

    /**
     * When true, validate demands a long, and powerOfTwo is checked.
     */
    private final boolean integer;

    NumberTypeValidator(Schema schema, Validator validator, boolean integer) {
        super(schema, validator);
        this.integer = integer;
    }

    @Override
    void validate(String path, ConfigValue value, ValidationProblemList problems) {
        ValueDescriptor<BigDecimal> number;
        if (integer) {
            ValueDescriptor<Long> longValue = ValueDescriptorFactory.asLong(path, value, getSchema(), problems);
            number = longValue == null ? null
                    : new ValueDescriptor<>(path, BigDecimal.valueOf(longValue.getValue()), longValue.getOrigin());
        } else {
            number = ValueDescriptorFactory.asBigDecimal(path, value, getSchema(), problems);
        }
        // A value the factory cannot give in the needed form gives null, and nothing more is
        // checked.
        if (number == null) {
            return;
        }
        validateNumber(number, problems);
        new NoTypeValidator(getSchema(), getValidator()).validate(path, value, problems);
    }

    /**
     * Checks the number keywords of this schema against a number.
     */
    void validateNumber(ValueDescriptor<BigDecimal> number, ValidationProblemList problems) {
        ConfigObject schema = getSchema().asConfigObject();
        BigDecimal value = number.getValue();
        BigDecimal maximum = bound(schema.get(Schema.Property.MAXIMUM.toString()));
        if (maximum != null) {
            boolean exclusive = flag(schema.get(Schema.Property.EXCLUSIVE_MAXIMUM.toString()));
            int comparison = value.compareTo(maximum);
            // exclusiveMaximum is the boolean form. With maximum 10, the inclusive check accepts
            // 10 and rejects 11, while the exclusive check rejects 10 as well.
            if (comparison > 0 || (exclusive && comparison == 0)) {
                report(number, ValidationProblem.ProblemType.NumberTooBig, exclusive
                        ? SchemaMessageBundle.NUMBER_TYPE_VALIDATOR_NUMBER_TOO_BIG_LT
                        : SchemaMessageBundle.NUMBER_TYPE_VALIDATOR_NUMBER_TOO_BIG_LE, maximum, problems);
            }
        }
        BigDecimal minimum = bound(schema.get(Schema.Property.MINIMUM.toString()));
        if (minimum != null) {
            boolean exclusive = flag(schema.get(Schema.Property.EXCLUSIVE_MINIMUM.toString()));
            int comparison = value.compareTo(minimum);
            // Mirrors the maximum check: with minimum 0, the exclusive check rejects 0.
            if (comparison < 0 || (exclusive && comparison == 0)) {
                report(number, ValidationProblem.ProblemType.NumberTooSmall, exclusive
                        ? SchemaMessageBundle.NUMBER_TYPE_VALIDATOR_NUMBER_TOO_SMALL_GT
                        : SchemaMessageBundle.NUMBER_TYPE_VALIDATOR_NUMBER_TOO_SMALL_GE, minimum, problems);
            }
        }
        BigDecimal multipleOf = bound(schema.get(Schema.Property.MULTIPLE_OF.toString()));
        // A zero multipleOf is skipped, since remainder by zero throws ArithmeticException. For
        // example, 7.5 passes with multipleOf 2.5, and 7 fails with multipleOf 2.
        if (multipleOf != null && multipleOf.signum() != 0 && value.remainder(multipleOf).signum() != 0) {
            report(number, ValidationProblem.ProblemType.NumberNotMultiple,
                    SchemaMessageBundle.NUMBER_TYPE_VALIDATOR_NUMBER_NOT_MULTIPLE, multipleOf, problems);
        }
        if (integer && flag(schema.get(Schema.Property.POWER_OF_TWO.toString()))) {
            long l = value.longValue();
            // l & (l - 1) clears the lowest set bit, giving zero only for a power of two: 8 & 7 =
            // 0 passes, and 12 & 11 = 8 fails. Zero and negatives are rejected first.
            if (l <= 0 || (l & (l - 1)) != 0) {
                report(number, ValidationProblem.ProblemType.IntegerNotPowerOfTwo,
                        SchemaMessageBundle.INTEGER_TYPE_VALIDATOR_INTEGER_NOT_POWER_OF_TWO, null, problems);
            }
        }
    }

    /**
     * The message arguments are the owner description, the value in plain notation, and the limit,
     * or empty text for powerOfTwo.
     */
    private void report(ValueDescriptor<BigDecimal> number, ValidationProblem.ProblemType type, String message,
            BigDecimal limit, ValidationProblemList problems) {
        problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error, type, number.getOrigin(),
                createErrorMessage(number, type, MessageFormat.format(message, number.getValueOwnerDescription(),
                        number.getValue().toPlainString(), limit == null ? "" : limit.toPlainString()))));
    }

    private static BigDecimal bound(ConfigValue value) {
        // A keyword value that is not numeric gives null, and its check is skipped.
        ValueDescriptor<BigDecimal> bound = value == null ? null : ValueDescriptorFactory.asBigDecimal("", value);
        return bound == null ? null : bound.getValue();
    }

    private static boolean flag(ConfigValue value) {
        // Only a real boolean true counts; a missing keyword or the string "true" reads as false.
        return value != null && value.valueType() == ConfigValueType.BOOLEAN && (Boolean) value.unwrapped();
    }
}

/*
 * Turns Typesafe Config values into typed ValueDescriptor wrappers that carry the owner
 * description, the value and its source origin. The schema-checking helpers share one sequence:
 * capture the origin, return null for a HOCON null, and return null for the wrong value type. When
 * a ValidationProblemList is given, a type mismatch is recorded in it before returning. Messages
 * come from two private makeValueTypeProblem overloads, one for a whole value and one for a single
 * list member, built on the friendly-type helpers at the end. The shorter overloads pass null for
 * schema and problems, so they only report failure through the null return.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provides factory methods for producing ValueDescriptor instances.
 *
 */
class ValueDescriptorFactory {


    /**
     * Wraps an object that is already typed, with a caller-supplied origin and no checks. The
     * fixed object description, not the object's contents, becomes the descriptor's value text.
     */
    static ValueDescriptor<ConfigObject> asConfigObject(String valueOwnerDescription, ConfigObject configObject, ValidatorOrigin origin) {
        return new ValueDescriptor<>(valueOwnerDescription, configObject, origin,
                SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_CONFIG_OBJECT_DESC);
    }

    /**
     * Passes no schema and no problem list, so a value of the wrong type simply yields null and
     * nothing is recorded.
     */
    static ValueDescriptor<ConfigObject> asConfigObject(String valueOwnerDescription, ConfigValue cv) {
        return asConfigObject(valueOwnerDescription, cv, null, null);
    }

    /**
     * A null return means either a HOCON null or a rejected type. Only the second adds a problem,
     * and only when problems is non-null.
     */
    static ValueDescriptor<ConfigObject> asConfigObject(String valueOwnerDescription, ConfigValue cv, Schema schema, ValidationProblemList problems) {
        BasicUtils.assertNotNull("cv", cv);

        // The origin is built before any type check so that each problem recorded below points at
        // the source position of cv.
        ValidatorOrigin origin = new ValidatorOrigin(cv.origin());

        // A HOCON null counts as absent rather than wrong, so no problem is added even when a list
        // is supplied.
        if (cv.valueType().equals(ConfigValueType.NULL)) {
            return null;  // if the thing they are asking for is null, then we can just return null, since there's nothing to unwrap
        }

        if (!cv.valueType().equals(ConfigValueType.OBJECT)) {
            // The problem list is optional; without it the mismatch is silent and the null return
            // is the only signal.
            if (problems != null)
                problems.add(makeValueTypeProblem(schema, valueOwnerDescription, origin, cv, ConfigValueType.OBJECT));
            return null;
        }

        // The OBJECT check above ensures cv is a ConfigObject, so this cast cannot fail.
        return new ValueDescriptor<>(valueOwnerDescription, (ConfigObject)cv, origin,
                SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_CONFIG_OBJECT_DESC);
    }

    /**
     * Wraps an existing reference as is; the descriptor is built without the explicit value text
     * that the ConfigValue overload below supplies.
     */
    static ValueDescriptor<SchemaReference> asSchemaReference(String valueOwnerDescription, SchemaReference schemaReference, ValidatorOrigin origin) {
        return new ValueDescriptor<>(valueOwnerDescription, schemaReference, origin);
    }

    static ValueDescriptor<SchemaReference> asSchemaReference(String valueOwnerDescription, ConfigValue cv) {
        return asSchemaReference(valueOwnerDescription, cv, null, null);
    }

    /**
     * Validation runs in two stages. First asString with emptyOK false checks the type and rejects
     * empty text, so "" is reported as StringEmpty rather than as a bad reference. Then the
     * remaining text is handed to the SchemaReference constructor.
     */
    static ValueDescriptor<SchemaReference> asSchemaReference(String valueOwnerDescription, ConfigValue cv, Schema schema, ValidationProblemList problems) {
        BasicUtils.assertNotNull("cv", cv);

        // A null here already covers HOCON null, wrong type and empty string, and any problem has
        // been recorded by asString.
        ValueDescriptor<String> d = asString(valueOwnerDescription, cv, false, schema, problems);
        if (d == null)
            return null;

        try {
            // The raw string is kept as the value text, and the origin is reused from the string
            // descriptor, so messages show exactly what the source document held.
            return new ValueDescriptor<>(valueOwnerDescription, new SchemaReference(d.getValue()), d.getOrigin(), d.getValue());
        } catch (ValidationException e) {
            // A string that SchemaReference rejects is reported as SchemaReferenceInvalid,
            // carrying the exception message, and no exception escapes this method.
            if (problems != null)
                problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error, ValidationProblem.ProblemType.SchemaReferenceInvalid, d.getOrigin(), e.getMessage()));
            return null;
        }
    }

    /**
     * Wraps a known string without any type or emptiness check.
     */
    static ValueDescriptor<String> asString(String valueOwnerDescription, String s, ValidatorOrigin origin) {
        return new ValueDescriptor<>(valueOwnerDescription, s, origin);
    }

    /**
     * The emptyOK flag is forwarded unchanged; no problems are recorded in this form.
     */
    static ValueDescriptor<String> asString(String valueOwnerDescription, ConfigValue cv, boolean emptyOK) {
        return asString(valueOwnerDescription, cv, emptyOK, null, null);
    }

    /**
     * Accepts only STRING values. The emptyOK flag decides whether "" counts as a valid result.
     */
    static ValueDescriptor<String> asString(String valueOwnerDescription, ConfigValue cv, boolean emptyOK, Schema schema, ValidationProblemList problems) {
        BasicUtils.assertNotNull("cv", cv);

        ValidatorOrigin origin = new ValidatorOrigin(cv.origin());

        if (cv.valueType().equals(ConfigValueType.NULL)) {
            return null;  // if the thing they are asking for is null, then we can just return null, since there's nothing to unwrap
        }

        if (!cv.valueType().equals(ConfigValueType.STRING)) {
            if (problems != null)
                problems.add(makeValueTypeProblem(schema, valueOwnerDescription, origin, cv, ConfigValueType.STRING));
            return null;
        }
        // For a STRING value the unwrapped form is a java.lang.String, so this cast matches the
        // type check above.
        String s = (String)cv.unwrapped();

        // For example, a value of "" with emptyOK false records a StringEmpty error and returns
        // null. With emptyOK true, the same value returns a descriptor holding "".
        if (!emptyOK && s.isEmpty()) {
            if (problems != null)
                problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error, ValidationProblem.ProblemType.StringEmpty,
                        origin, MessageFormat.format(SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_VALUE_EMPTY_STRING, valueOwnerDescription)));
            return null;
        }

        return new ValueDescriptor<>(valueOwnerDescription, s, origin);
    }

    static ValueDescriptor<BigDecimal> asBigDecimal(String valueOwnerDescription, ConfigValue cv) {
        return asBigDecimal(valueOwnerDescription, cv, null, null);
    }

    /**
     * Accepts any NUMBER value and converts it to BigDecimal, whatever Number subclass the parser
     * used to store it.
     */
    static ValueDescriptor<BigDecimal> asBigDecimal(String valueOwnerDescription, ConfigValue cv, Schema schema, ValidationProblemList problems) {
        BasicUtils.assertNotNull("cv", cv);

        ValidatorOrigin origin = new ValidatorOrigin(cv.origin());

        if (cv.valueType().equals(ConfigValueType.NULL)) {
            return null;  // if the thing they are asking for is null, then we can just return null, since there's nothing to unwrap
        }

        if (!cv.valueType().equals(ConfigValueType.NUMBER)) {

            if (problems != null)
                problems.add(makeValueTypeProblem(schema, valueOwnerDescription, origin, cv, ConfigValueType.NUMBER));
            return null;
        }
        // Double and Float go through their decimal string. For example, 0.1 becomes BigDecimal
        // 0.1, whereas new BigDecimal(0.1) would hold the exact binary expansion
        // 0.1000000000000000055511151231257827021181583404541015625. Integer and Long convert
        // exactly.
        Number n = (Number) cv.unwrapped();

        // Since hocon doesn't store the original string from the source document, we need to do this the convoluted
        // way with a ton of conversions so that we can be as accurate as possible.
        if (n instanceof Double)
            return new ValueDescriptor<>(valueOwnerDescription, new BigDecimal(((Double)n).toString()), origin);
        else if (n instanceof Float)
            return new ValueDescriptor<>(valueOwnerDescription, new BigDecimal(((Float)n).toString()), origin);
        else if (n instanceof Integer)
            return new ValueDescriptor<>(valueOwnerDescription, new BigDecimal((Integer)n), origin);
        else if (n instanceof Long)
            return new ValueDescriptor<>(valueOwnerDescription, new BigDecimal((Long)n), origin);

        // should never get here, but if we do, this is what we do.
        if (problems != null)
            problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error, ValidationProblem.ProblemType.ValueWrongType,
                    origin, MessageFormat.format(SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_BIG_DECIMAL_CONVERT_ERROR, n.getClass().getName())));

        // Only Double, Float, Integer and Long are converted. Any other Number subclass ends here
        // with a ValueWrongType problem naming its class.
        return null;
    }

    static ValueDescriptor<Long> asLong(String valueOwnerDescription, ConfigValue cv) {
        return asLong(valueOwnerDescription, cv, null, null);
    }

    /**
     * Stricter than asBigDecimal: only integral numbers succeed, so a fractional number is
     * rejected even though its type is NUMBER.
     */
    static ValueDescriptor<Long> asLong(String valueOwnerDescription, ConfigValue cv, Schema schema, ValidationProblemList problems) {
        BasicUtils.assertNotNull("cv", cv);

        ValidatorOrigin origin = new ValidatorOrigin(cv.origin());

        if (cv.valueType().equals(ConfigValueType.NULL)) {
            return null;  // if the thing they are asking for is null, then we can just return null, since there's nothing to unwrap
        }

        if (!cv.valueType().equals(ConfigValueType.NUMBER)) {
            if (problems != null)
                problems.add(makeValueTypeProblem(schema, valueOwnerDescription, origin, cv, ConfigValueType.NUMBER));
            return null;
        }

        Number n = (Number) cv.unwrapped();
        // A Long is returned as is, with no widening or rounding.
        if (n instanceof Long)
            return new ValueDescriptor<>(valueOwnerDescription, (Long)n, origin);

        // An Integer is widened without loss; for example, 42 becomes 42L.
        if (n instanceof Integer) {
            long l = n.longValue();
            return new ValueDescriptor<>(valueOwnerDescription, l, origin);
        }
        // should never get here, but if we do, this is what we do.
        if (problems != null)
            problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error, ValidationProblem.ProblemType.ValueWrongType,
                    origin, MessageFormat.format(SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_WRONG_SIMPLE_TYPE,
                    valueOwnerDescription, Schema.Type.NUMBER.toString(), n, SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_INTEGER_DESC)));
        // A NUMBER held as a Double, such as 1.5, reaches here. The problem message uses the
        // NUMBER type name, the value itself and the integer description, and the caller gets
        // null.
        return null;
    }

    static ValueDescriptor<Boolean> asBoolean(String valueOwnerDescription, ConfigValue cv) {
        return asBoolean(valueOwnerDescription, cv, null, null);
    }

    /**
     * Accepts only BOOLEAN values; any other type is reported through the shared type-problem
     * helper.
     */
    static ValueDescriptor<Boolean> asBoolean(String valueOwnerDescription, ConfigValue cv, Schema schema, ValidationProblemList problems) {
        BasicUtils.assertNotNull("cv", cv);

        ValidatorOrigin origin = new ValidatorOrigin(cv.origin());

        if (cv.valueType().equals(ConfigValueType.NULL)) {
            return null;  // if the thing they are asking for is null, then we can just return null, since there's nothing to unwrap
        }

        if (!cv.valueType().equals(ConfigValueType.BOOLEAN)) {
            if (problems != null)
                problems.add(makeValueTypeProblem(schema, valueOwnerDescription, origin, cv, ConfigValueType.BOOLEAN));
            return null;
        }

        // For a BOOLEAN value the unwrapped form is a java.lang.Boolean, matching the check above.
        return new ValueDescriptor<>(valueOwnerDescription, (Boolean)cv.unwrapped(), origin);
    }

    static ValueDescriptor<List<String>> asStringList(String valueOwnerDescription, ConfigValue cv) {
        return asStringList(valueOwnerDescription, cv, null, null);
    }

    /**
     * Succeeds only for a list in which every member is a string. An empty list passes, because
     * the member loop never finds a fault.
     */
    static ValueDescriptor<List<String>> asStringList(String valueOwnerDescription, ConfigValue cv, Schema schema, ValidationProblemList problems) {
        BasicUtils.assertNotNull("cv", cv);

        ValidatorOrigin origin = new ValidatorOrigin(cv.origin());

        if (cv.valueType().equals(ConfigValueType.NULL)) {
            return null;  // if the thing they are asking for is null, then we can just return null, since there's nothing to unwrap
        }

        if (!cv.valueType().equals(ConfigValueType.LIST)) {
            if (problems != null)
                problems.add(makeValueTypeProblem(schema, valueOwnerDescription, origin, cv, ConfigValueType.LIST));
            return null;
        }

        // The loop does not stop at the first bad member, so every bad member is reported with its
        // zero-based index. For example, ["a", 3, "b", true] records problems at indices 1 and 3
        // and returns null.
        boolean failed = false;
        int n = 0;
        // Casting to ConfigList is valid here because the LIST check above has passed.
        for (ConfigValue memVal : (ConfigList)cv) {
            if (!memVal.valueType().equals(ConfigValueType.STRING)) {
                failed = true;
                if (problems != null)
                    problems.add(makeValueTypeProblem(schema, valueOwnerDescription, origin, memVal, n, ConfigValueType.STRING));
            }
            ++n;
        }
        // A single bad member rejects the whole list; no partial list is ever returned.
        if (failed)
            return null;

        // The member loop has confirmed that every element is a string, so the unchecked cast of
        // the unwrapped list holds.
        return new ValueDescriptor<>(valueOwnerDescription, (List<String>)cv.unwrapped(), origin);
    }

    static ValueDescriptor<List<ConfigObject>> asConfigObjectList(String valueOwnerDescription, ConfigValue cv) {
        return asConfigObjectList(valueOwnerDescription, cv, null, null);
    }

    /**
     * Same all-or-nothing member checks as asStringList, but the members must be objects and are
     * kept as ConfigObject rather than unwrapped.
     */
    static ValueDescriptor<List<ConfigObject>> asConfigObjectList(String valueOwnerDescription, ConfigValue cv, Schema schema, ValidationProblemList problems) {
        BasicUtils.assertNotNull("cv", cv);

        ValidatorOrigin origin = new ValidatorOrigin(cv.origin());

        if (cv.valueType().equals(ConfigValueType.NULL)) {
            return null;  // if the thing they are asking for is null, then we can just return null, since there's nothing to unwrap
        }

        if (!cv.valueType().equals(ConfigValueType.LIST)) {
            if (problems != null)
                problems.add(makeValueTypeProblem(schema, valueOwnerDescription, origin, cv, ConfigValueType.LIST));
            return null;
        }

        // Collects the members that passed, cast to ConfigObject; the list is dropped if any
        // member failed.
        List<ConfigObject> result = new ArrayList<>();
        boolean failed = false;
        int n = 0;
        for (ConfigValue memVal : (ConfigList)cv) {
            if (!memVal.valueType().equals(ConfigValueType.OBJECT)) {
                failed = true;
                if (problems != null)
                    problems.add(makeValueTypeProblem(schema, valueOwnerDescription, origin, memVal, n, ConfigValueType.OBJECT));
            }
            else
                result.add((ConfigObject)memVal);
            ++n;
        }
        if (failed)
            return null;

        // The fixed object-list description becomes the value text instead of the members'
        // contents.
        return new ValueDescriptor<>(valueOwnerDescription, result, origin, SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_CONFIG_OBJECT_LIST_DESC);
    }

    /**
     * Never records a problem and, once the null guard passes, accepts every value type, including
     * NULL. The switch only chooses the text used to describe the value.
     */
    static ValueDescriptor<ConfigValue> asConfigValue(String valueOwnerDescription, ConfigValue cv) {
        BasicUtils.assertNotNull("cv", cv);
        String valueDesc;
        // Objects, lists and nulls get a fixed description instead of their raw contents.
        switch (cv.valueType()) {
            case BOOLEAN:
            case NUMBER:
            case STRING:
                // Scalars are described by their unwrapped text; for example, the number 8 gives
                // "8" and a boolean gives "true".
                valueDesc = cv.unwrapped().toString();
                break;
            case NULL:
                valueDesc = SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_NULL_DESC;
                break;
            case LIST:
                valueDesc = SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_CONFIG_OBJECT_LIST_DESC;
                break;
            case OBJECT:
                valueDesc = SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_CONFIG_OBJECT_DESC;
                break;
            default:
                // Any type not listed above falls back to the value's own toString.
                valueDesc = cv.toString();
        }

        return new ValueDescriptor<>(valueOwnerDescription, cv, new ValidatorOrigin(cv.origin()), valueDesc);
    }

    static ValueDescriptor<List<ConfigValue>> asConfigValueList(String valueOwnerDescription, ConfigValue cv) {
        return asConfigValueList(valueOwnerDescription, cv, null, null);
    }

    /**
     * Checks only that the value is a list; its members are not type-checked, unlike in
     * asStringList and asConfigObjectList.
     */
    static ValueDescriptor<List<ConfigValue>> asConfigValueList(String valueOwnerDescription, ConfigValue cv, Schema schema, ValidationProblemList problems) {
        BasicUtils.assertNotNull("cv", cv);

        ValidatorOrigin origin = new ValidatorOrigin(cv.origin());

        if (cv.valueType().equals(ConfigValueType.NULL)) {
            return null;  // if the thing they are asking for is null, then we can just return null, since there's nothing to unwrap
        }

        if (!cv.valueType().equals(ConfigValueType.LIST)) {
            if (problems != null)
                problems.add(makeValueTypeProblem(schema, valueOwnerDescription, origin, cv, ConfigValueType.LIST));
            return null;
        }
        // ConfigList is itself a List of ConfigValue, so the list is passed through as is, with no
        // unwrapping or copying of members.
        return new ValueDescriptor<>(valueOwnerDescription, (ConfigList)cv, origin);
    }

    /**
     * Inverts the usual rule: only a HOCON null succeeds. It returns a non-null descriptor whose
     * value is null, so callers can tell success from rejection. There is no overload without
     * schema and problems.
     */
    static ValueDescriptor<Object> asNull(String valueOwnerDescription, ConfigValue cv, Schema schema, ValidationProblemList problems) {
        BasicUtils.assertNotNull("cv", cv);

        ValidatorOrigin origin = new ValidatorOrigin(cv.origin());

        if (!cv.valueType().equals(ConfigValueType.NULL)) {
            if (problems != null)
                problems.add(makeValueTypeProblem(schema, valueOwnerDescription, origin, cv, ConfigValueType.NULL));
            return null;
        }
        return new ValueDescriptor<>(valueOwnerDescription, null, origin, SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_NULL_DESC);
    }

    /**
     * Builds a ValueWrongType error for a whole value. It produces a default message and hands it
     * to ValidationProblem.createErrorMessage, together with the schema, owner and value text.
     */
    private static ValidationProblem makeValueTypeProblem(Schema schema, String valueOwnerDescription, ValidatorOrigin origin,
                                                          ConfigValue cv, ConfigValueType wantType) {
        // generate the type descriptions for use in messages.
        String friendlyHaveType = getFriendlyType(cv.valueType());
        // For example, a NUMBER given where a STRING is wanted yields "number" as the actual type
        // and the bundle's string text as the wanted type.
        String friendlyWantTypeWithArticle = getFriendlyTypeWithArticle(wantType);

        String valueDescription = cv.unwrapped().toString();
        String defaultErrorText;
        // Scalar types include the value text in the message. Lists and objects use the complex
        // format, which names only the owner and the two types.
        switch (cv.valueType()) {
            case BOOLEAN:
            case NUMBER:
            case STRING:
            case NULL:
                defaultErrorText = MessageFormat.format(SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_WRONG_SIMPLE_TYPE,
                        valueOwnerDescription, friendlyHaveType, valueDescription, friendlyWantTypeWithArticle);
                break;
            case LIST:
            case OBJECT:
                defaultErrorText = MessageFormat.format(SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_WRONG_COMPLEX_TYPE,
                        valueOwnerDescription, friendlyHaveType, friendlyWantTypeWithArticle);
                break;
            default:
                // A type outside those listed is named by its raw enum text rather than its
                // friendly form.
                defaultErrorText = MessageFormat.format(SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_WRONG_SIMPLE_TYPE,
                        valueOwnerDescription, cv.valueType(), valueDescription, friendlyWantTypeWithArticle);
                break;
        }


        return new ValidationProblem(ValidationProblem.SeverityLevel.Error, ValidationProblem.ProblemType.ValueWrongType, origin,
                ValidationProblem.createErrorMessage(schema, ValidationProblem.ProblemType.ValueWrongType,
                valueOwnerDescription, valueDescription.toString(),
                defaultErrorText));
    }

    // generates a slightly different kind of value type problem than that above.  The above is for when the
    // whole value is of the wrong type, and the following is for when the member of a list (specified by index)
    // is of the wrong type.
    private static ValidationProblem makeValueTypeProblem(Schema schema, String valueOwnerDescription, ValidatorOrigin origin,
                                                          ConfigValue cv, int n, ConfigValueType wantType) {
        // The member label is built from the index n and stands in for the value text. The origin
        // is the one the callers pass, which belongs to the enclosing list rather than the member.
        String valueDescription = MessageFormat.format(SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_LIST_MEMBER_DESC, n);
        String defaultErrorText = MessageFormat.format(SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_WRONG_LIST_MEMBER_TYPE,
                valueOwnerDescription, getFriendlyType(cv.valueType()),
                valueDescription, getFriendlyTypeWithArticle(wantType));
        return new ValidationProblem(ValidationProblem.SeverityLevel.Error, ValidationProblem.ProblemType.ValueWrongType, origin,
                ValidationProblem.createErrorMessage(schema, ValidationProblem.ProblemType.ValueWrongType,
                        valueOwnerDescription, valueDescription,
                        defaultErrorText));
    }

    /**
     * For example, ConfigValueType.LIST gives "list", used as the actual-type word in both problem
     * messages.
     */
    private static String getFriendlyType(ConfigValueType type) {
        // the lower-cased enum name serves as the friendly type name
        return type.toString().toLowerCase();
    }

    /**
     * Maps the wanted type to bundle text for messages. LIST maps to the plain list description,
     * not the object-list text that descriptors use. Any type other than the six named falls to
     * the unknown description.
     */
    private static String getFriendlyTypeWithArticle(ConfigValueType type) {
        switch (type) {
            case BOOLEAN:
                return SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_BOOLEAN_DESC;
            case NUMBER:
                return SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_NUMBER_DESC;
            case STRING:
                return SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_STRING_DESC;
            case NULL:
                return SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_NULL_DESC;
            case LIST:
                return SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_LIST_DESC;
            case OBJECT:
                return SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_OBJECT_DESC;
            default:
                return SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_UNKNOWN_DESC;
        }
    }
}

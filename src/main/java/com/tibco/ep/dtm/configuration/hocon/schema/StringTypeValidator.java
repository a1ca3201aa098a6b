/*
 * Checks a string value against a schema's string keywords and then against the keywords any type
 * may carry. validate first makes sure the value is a string. It then tests maxLength, minLength,
 * pattern and format in that order and records every failure instead of stopping at the first.
 * validateFormat picks the check for the named format: either one of the precompiled patterns or a
 * trial parse through parses. report builds each problem message from the value's owner
 * description, the value and an optional limit.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigSyntax;
import com.typesafe.config.ConfigValue;

import java.io.StringReader;
import java.net.URI;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Validates a string: minLength, maxLength, pattern and format.
 */
class StringTypeValidator extends TypeValidator {

    /**
     * Needs exactly one at sign with a non-empty, whitespace-free part on each side; "a@b" passes
     * and "a@b@c" fails.
     */
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+");
    /**
     * The lookahead caps the whole name at 1 to 253 characters. Each dot-separated label holds 1
     * to 63 letters, digits or hyphens and cannot begin or end with a hyphen.
     */
    private static final Pattern HOST_NAME =
            Pattern.compile("(?=.{1,253}$)[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*");
    private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])");
    /**
     * Only a rough screen requiring a colon and nothing but hex digits, colons and dots; the ipv6
     * case adds a parse on top of it.
     */
    private static final Pattern IPV6 = Pattern.compile("[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*");
    /**
     * One or more dot-separated Java identifiers, such as "a.b.C"; "a..b" and "1a" fail.
     */
    private static final Pattern JAVA_CLASS = Pattern.compile("\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*(\\.\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*)*");
    /**
     * Begins with a letter or digit and continues with letters, digits, dots, underscores or
     * hyphens.
     */
    private static final Pattern MAVEN_VERSION = Pattern.compile("[0-9A-Za-z][0-9A-Za-z._-]*");
    /**
     * Either comma-joined bracketed ranges, each with an optional comma-separated upper part, such
     * as "[1.0,2.0)" or "(,1.0],[1.2,)", or a single plain version.
     */
    private static final Pattern MAVEN_VERSION_RANGE = Pattern.compile("[\\[(][0-9A-Za-z._-]*(,[0-9A-Za-z._-]*)?[\\])](,[\\[(][0-9A-Za-z._-]*(,[0-9A-Za-z._-]*)?[\\])])*|[0-9A-Za-z][0-9A-Za-z._-]*");

    StringTypeValidator(Schema schema, Validator validator) {
        super(schema, validator);
    }

    @Override
    void validate(String path, ConfigValue value, ValidationProblemList problems) {
        // When the value is not a string this yields null and the method returns at once, so
        // neither the string keywords nor the general ones are checked.
        ValueDescriptor<String> text = ValueDescriptorFactory.asString(path, value, true, getSchema(), problems);
        if (text == null) {
            return;
        }
        ConfigObject schema = getSchema().asConfigObject();
        String s = text.getValue();
        // Length is counted in code points: a string made of one character outside the basic plane
        // has length() 2 but counts as 1 here.
        int length = s.codePointCount(0, s.length());
        // A missing keyword or one that is not a whole number gives null, and then the bound is
        // not applied.
        Long maxLength = TypeValidatorFactory.longKeyword(schema, Schema.Property.MAX_LENGTH);
        if (maxLength != null && length > maxLength) {
            report(text, ValidationProblem.ProblemType.StringTooLong, SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_TOO_LONG,
                    maxLength, problems);
        }
        Long minLength = TypeValidatorFactory.longKeyword(schema, Schema.Property.MIN_LENGTH);
        if (minLength != null && length < minLength) {
            report(text, ValidationProblem.ProblemType.StringTooShort, SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_TOO_SHORT,
                    minLength, problems);
        }
        ConfigValue patternValue = schema.get(Schema.Property.PATTERN.toString());
        ValueDescriptor<String> pattern;
        // A pattern keyword that is not a string is skipped without any problem being reported.
        if (patternValue != null && (pattern = ValueDescriptorFactory.asString(Schema.Property.PATTERN.toString(), patternValue, true)) != null) {
            try {
                // find() makes the pattern unanchored, so the pattern "a" accepts "cat"; a schema
                // must use ^ and $ to demand a full match.
                if (!Pattern.compile(pattern.getValue()).matcher(s).find()) {
                    report(text, ValidationProblem.ProblemType.StringInvalidRegexpMatch,
                            SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_REGEXP_MATCH, pattern.getValue(), problems);
                }
            } catch (PatternSyntaxException e) {
                // A malformed pattern in the schema becomes a problem on this value instead of an
                // exception that would stop the validation.
                report(text, ValidationProblem.ProblemType.StringInvalidRegexp,
                        SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_PATTERN_PROPERTY_REGEXP, pattern.getValue(), problems);
            }
        }
        ConfigValue formatValue = schema.get(Schema.Property.FORMAT.toString());
        ValueDescriptor<String> format;
        if (formatValue != null && (format = ValueDescriptorFactory.asString(Schema.Property.FORMAT.toString(), formatValue, true)) != null) {
            validateFormat(text, format.getValue(), problems);
        }
        // The general keywords always run last, after all the string-specific problems.
        new NoTypeValidator(getSchema(), getValidator()).validate(path, value, problems);
    }

    /**
     * A format check never throws; each failure adds one problem with no limit, so the limit
     * argument of the message is empty.
     */
    private void validateFormat(ValueDescriptor<String> text, String format, ValidationProblemList problems) {
        String s = text.getValue();
        switch (format) {
        case "date-time":
            // OffsetDateTime requires a zone offset, so a local date-time without one is rejected.
            check(text, parses(() -> OffsetDateTime.parse(s)), ValidationProblem.ProblemType.StringInvalidDateTime,
                    SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_DATE_TIME, problems);
            break;
        case "date":
            check(text, parses(() -> LocalDate.parse(s)), ValidationProblem.ProblemType.StringInvalidDate,
                    SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_DATE, problems);
            break;
        case "time":
            check(text, parses(() -> LocalTime.parse(s)), ValidationProblem.ProblemType.StringInvalidTime,
                    SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_TIME, problems);
            break;
        case "email":
            check(text, EMAIL.matcher(s).matches(), ValidationProblem.ProblemType.StringInvalidEmail,
                    SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_EMAIL, problems);
            break;
        case "hostname":
            check(text, HOST_NAME.matcher(s).matches(), ValidationProblem.ProblemType.StringInvalidHostName,
                    SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_HOST_NAME, problems);
            break;
        case "ipv4":
            check(text, IPV4.matcher(s).matches(), ValidationProblem.ProblemType.StringInvalidIPV4,
                    SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_IPV4, problems);
            break;
        case "ipv6":
            // The pattern is tested first, and && skips the InetAddress parse for text that is
            // clearly not an address.
            check(text, IPV6.matcher(s).matches() && parses(() -> java.net.InetAddress.getByName(s)),
                    ValidationProblem.ProblemType.StringInvalidIPV6, SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_IPV6,
                    problems);
            break;
        case "uri":
            check(text, parses(() -> new URI(s)), ValidationProblem.ProblemType.StringInvalidURI,
                    SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_URI, problems);
            break;
        case "filePath":
            check(text, parses(() -> Paths.get(s)), ValidationProblem.ProblemType.StringInvalidFilePath,
                    SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_FILE_PATH, problems);
            break;
        case "absoluteFilePath":
            // A leading slash is accepted even where the platform's Path does not call it
            // absolute, for example on Windows.
            check(text, parses(() -> Paths.get(s)) && (s.startsWith("/") || Paths.get(s).isAbsolute()),
                    ValidationProblem.ProblemType.StringInvalidAbsoluteFilePath,
                    SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_ABSOLUTE_FILE_PATH, problems);
            break;
        case "regexp":
            check(text, parses(() -> Pattern.compile(s)), ValidationProblem.ProblemType.StringInvalidRegexp,
                    SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_REGEXP, problems);
            break;
        case "javaClass":
            check(text, JAVA_CLASS.matcher(s).matches(), ValidationProblem.ProblemType.StringInvalidJavaClass,
                    SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_JAVA_CLASS, problems);
            break;
        case "mavenVersion":
            check(text, MAVEN_VERSION.matcher(s).matches(), ValidationProblem.ProblemType.StringInvalidMavenVersion,
                    SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_MAVEN_VERSION, problems);
            break;
        case "mavenVersionRange":
            check(text, MAVEN_VERSION_RANGE.matcher(s).matches(), ValidationProblem.ProblemType.StringInvalidMavenVersionRange,
                    SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_MAVEN_VERSION_RANGE, problems);
            break;
        case "hocon":
            // The text must parse on its own as HOCON syntax; an empty string counts as valid when
            // the parser accepts it.
            check(text, parses(() -> ConfigUtils.parseReader(new StringReader(s),
                    ConfigParseOptions.defaults().setSyntax(ConfigSyntax.CONF))), ValidationProblem.ProblemType.StringInvalidHOCON,
                    SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_HOCON, problems);
            break;
        default:
            // a format this validator does not know restricts nothing
        }
    }

    /**
     * Something that parses a string, failing when it is not valid.
     */
    private interface Parse {
        Object parse() throws Exception;
    }

    /**
     * Any Exception thrown by the attempt marks the string as invalid, and the parsed result is
     * discarded. Errors are not caught.
     */
    private static boolean parses(Parse parse) {
        try {
            parse.parse();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void check(ValueDescriptor<String> text, boolean valid, ValidationProblem.ProblemType type, String message,
            ValidationProblemList problems) {
        if (!valid) {
            report(text, type, message, null, problems);
        }
    }

    /**
     * MessageFormat receives the owner description, the value and the limit as arguments 0, 1 and
     * 2; a null limit becomes an empty string.
     */
    private void report(ValueDescriptor<String> text, ValidationProblem.ProblemType type, String message, Object limit,
            ValidationProblemList problems) {
        problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error, type, text.getOrigin(),
                createErrorMessage(text, type, MessageFormat.format(message, text.getValueOwnerDescription(), text.getValue(),
                        limit == null ? "" : limit.toString()))));
    }
}

/*
 * Wraps a character reader and, on the first read, consumes all of its input line by line. Each
 * variable found on a line is replaced by its value from the properties, or by its default when
 * the name is absent. The rewritten text is then served from memory. validateSvars is a separate
 * static check that callers can run on the properties; it looks only at the names, never the
 * values.
 */
package com.tibco.ep.dtm.configuration.hocon.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces substitution variables, {@code ${name}} or {@code ${name:-default}}, with their values
 * while the text is read. A variable with no value and no default is an error, reported as
 * {@code Error at <source>: <line>: <text>}.
 */
public class SubstitutingReader extends Reader {

    /**
     * Group 1 is the name, which is anything but '}' or ':'. Group 3 is the default after ":-".
     * For example, "${port:-8080}" gives name "port" and default "8080", while "${port}" leaves
     * group 3 null.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}:]*)(:-([^}]*))?\\}");

    /**
     * Allows letters, digits, underscore, dot and hyphen, so a name such as "a b" or "x:y" fails
     * validateSvars.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_.-]+");

    private final Reader in;
    private final Properties svars;
    private final String sourceDesc;
    /**
     * Null until the first read; after that it holds the whole substituted text, and later reads
     * continue from it.
     */
    private Reader substituted;

    public SubstitutingReader(Reader in, Properties svars, String sourceDesc) {
        this.in = BasicUtils.assertNotNull("in", in);
        this.svars = BasicUtils.assertNotNull("svars", svars);
        this.sourceDesc = BasicUtils.assertNotNull("sourceDesc", sourceDesc);
    }

    /**
     * @throws ValidationException when a name or value cannot be substituted
     */
    public static void validateSvars(Properties svars) throws ValidationException {
        for (String name : svars.stringPropertyNames()) {
            if (!NAME.matcher(name).matches()) {
                throw new ValidationException("Invalid substitution variable name: \"" + name + "\"");
            }
        }
    }

    @Override
    public int read(char[] buffer, int offset, int length) throws IOException {
        // The first call drains in completely, so memory use grows with the size of the input.
        if (substituted == null) {
            substituted = new StringReader(substitute());
        }
        return substituted.read(buffer, offset, length);
    }

    private String substitute() throws IOException {
        StringBuilder out = new StringBuilder();
        // Matching is done per line, so a variable split across lines is left as it is. Every line
        // gets a '\n' appended, so "\r\n" endings become '\n' and the output always ends with a
        // newline.
        BufferedReader lines = new BufferedReader(in);
        int lineNumber = 0;
        for (String line = lines.readLine(); line != null; line = lines.readLine()) {
            lineNumber++;
            Matcher matcher = VARIABLE.matcher(line);
            StringBuilder text = new StringBuilder();
            while (matcher.find()) {
                // The name is trimmed, so "${ port }" looks up "port"; the default is not trimmed.
                String name = matcher.group(1).trim();
                // A property set for the name wins; the default is used only when the name has no
                // property.
                String value = svars.getProperty(name, matcher.group(3));
                if (value == null) {
                    // lineNumber is 1-based and counts lines of the original input.
                    throw new IOException("Error at " + sourceDesc + ": " + lineNumber + ": substitution variable \""
                            + name + "\" has no value");
                }
                // The value is quoted so that '$' and '\' in it stay literal and are not read as
                // group references.
                matcher.appendReplacement(text, Matcher.quoteReplacement(value));
            }
            matcher.appendTail(text);
            out.append(text).append('\n');
        }
        return out.toString();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}

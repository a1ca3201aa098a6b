/*
 * Couples a problem list with the schema it belongs to, so callers get both from one object. The
 * schema is required. toString uses the shared problem-list layout under a header naming the
 * schema.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

import java.text.MessageFormat;

/**
 * A loaded schema and the problems found in it.
 */
public class SchemaValidationResult extends ValidationProblemList {

    private final Schema schema;

    SchemaValidationResult(Schema schema) {
        this.schema = BasicUtils.assertNotNull("schema", schema);
    }

    /**
     * Copies the problems in their original order.
     */
    SchemaValidationResult(Schema schema, ValidationProblemList problems) {
        this(schema);
        addAll(problems);
    }

    public Schema getSchema() {
        return schema;
    }

    @Override
    public String toString() {
        // With no problems, problemsText returns its fixed empty text and this header is not used.
        return problemsText(MessageFormat.format(SchemaMessageBundle.SCHEMA_VALIDATION_RESULT_PROBLEM_HEADER, schema));
    }
}

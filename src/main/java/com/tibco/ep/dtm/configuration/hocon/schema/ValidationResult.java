/*
 * Couples a configuration with the problems found in it by validation. The configuration is
 * required, and toString uses the shared problem layout with the error and warning counts in its
 * header.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.Config;

import java.text.MessageFormat;

/**
 * A validated document and the problems found in it.
 */
public class ValidationResult extends ValidationProblemList {

    private final Config config;

    public ValidationResult(Config config) {
        this.config = BasicUtils.assertNotNull("config", config);
    }

    /**
     * Copies the given problems in their order after the null check on config.
     */
    public ValidationResult(Config config, ValidationProblemList problems) {
        this(config);
        addAll(problems);
    }

    public Config getConfig() {
        return config;
    }

    @Override
    public String toString() {
        return problemsText(MessageFormat.format(SchemaMessageBundle.VALIDATION_RESULT_HEADER, getErrorCount(),
                size() - getErrorCount()));
    }
}

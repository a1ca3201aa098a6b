/*
 * Checked exception carrying only a message; validateSvars throws it for a rejected variable name.
 */
package com.tibco.ep.dtm.configuration.hocon.util;

/**
 * A configuration, schema or setting that is not valid.
 */
public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }
}

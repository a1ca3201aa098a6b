/*
 * Unchecked exception with an optional cause; MessageBundle throws it when a bundle resource is
 * missing or unreadable.
 */
package com.tibco.ep.dtm.logging;

/**
 * An error inside the runtime's own code, never caused by the user.
 */
public class InternalErrorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InternalErrorException(String message) {
        super(message);
    }

    public InternalErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}

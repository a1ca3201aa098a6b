/*
 * Checked exception with only a message, declared by the policies' getOrCreate and mapper methods.
 */
package com.tibco.ep.dtm.ha;

/**
 * A distribution policy that cannot be found or built.
 */
public class HighAvailabilityException extends Exception {

    private static final long serialVersionUID = 1L;

    public HighAvailabilityException(String message) {
        super(message);
    }
}

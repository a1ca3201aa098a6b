/*
 * Error payload that pairs a message with an HTTP status code and its reason phrase.
 */
package com.tibco.ep.dtm.webservices.metrics;

import javax.ws.rs.core.Response;

/**
 * The POJO class for the error messages displayed by the REST API calls.
 */
public class MetricErrorResponse {
    private final String message;
    private final String responseStatus;
    private final int responseCode;


    /**
     * Both code and phrase come from the one status, so NOT_FOUND gives 404 with "Not Found".
     */
    public MetricErrorResponse(Response.Status responseStatus, String message) {
        this.responseCode = responseStatus.getStatusCode();
        this.responseStatus = responseStatus.getReasonPhrase();
        this.message = message;
    }

    public String getResponseStatus() {
        return responseStatus;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getMessage() {
        return message;
    }
}

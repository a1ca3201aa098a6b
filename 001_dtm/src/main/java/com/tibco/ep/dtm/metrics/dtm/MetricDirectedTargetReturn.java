package com.tibco.ep.dtm.metrics.dtm;

import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;

/**
 * What the metric manager did.
 */
public class MetricDirectedTargetReturn extends DirectedTargetParameter {

    private static final long serialVersionUID = 1L;

    private final boolean successful;
    private final String message;

    MetricDirectedTargetReturn(boolean successful, String message) {
        this.successful = successful;
        this.message = message;
    }

    public boolean isSuccessful() {
        return successful;
    }

    @Override
    public String toString() {
        return message;
    }
}

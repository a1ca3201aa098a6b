package com.tibco.ep.dtm.metrics.dtm;

import com.tibco.ep.dtm.logging.MessageBundle;

/**
 * Messages of the metric manager.
 */
public class MetricsMessageBundles extends MessageBundle {

    /** Formatted with the metric name and the engine name. */
    public static String METRIC_RESET;

    /** Formatted with the metric name and the engine name. */
    public static String METRIC_NOT_FOUND;

    static {
        initializeMessages(MetricsMessageBundles.class);
    }
}

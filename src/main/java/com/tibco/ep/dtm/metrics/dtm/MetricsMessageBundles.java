/*
 * Holds the metric manager's message texts as static strings. The static block hands the class to
 * initializeMessages when the class is first used.
 */
package com.tibco.ep.dtm.metrics.dtm;

import com.tibco.ep.dtm.logging.MessageBundle;

/**
 * Messages of the metric manager.
 */
public class MetricsMessageBundles extends MessageBundle {

    /** Formatted with the metric name. */
    public static String NO_METRIC_FOUND_ERROR;

    /** Formatted with the prefix and the type, each empty when not given. */
    public static String NO_METRIC_FOUND_PREFIX_TYPE_ERROR;

    static {
        initializeMessages(MetricsMessageBundles.class);
    }
}

/*
 * Holds the description templates for the built-in metrics as static strings, which the static
 * initializer hands to MessageBundle; DtmMetricsTask formats each one with MessageFormat, passing
 * the node name and, for CPU metrics, a CPU category first.
 */
package com.tibco.ep.dtm.builtinmetrics;

import com.tibco.ep.dtm.logging.MessageBundle;

/**
 * The metrics message bundle containing built-in metrics messages
 */
public class BuiltinMetricsMessageBundle extends MessageBundle {

  static {
    MessageBundle.initializeMessages(BuiltinMetricsMessageBundle.class);
  }

  public static String NODE_TRANSACTIONS_RATE_METRIC_DESCRIPTION;

  public static String AVERAGE_TRANSACTION_LATENCY_RATE_METRIC_DESCRIPTION;

  public static String TRANSACTION_DEADLOCKS_RATE_METRIC_DESCRIPTION;

  public static String CURRENT_CPU_UTILIZATION_PERCENTAGE_METRIC_DESCRIPTION;

  public static String CURRENT_SHARED_MEMORY_UTILIZATION_PERCENTAGE_METRIC_DESCRIPTION;

  public static String CURRENT_SHARED_MEMORY_UTILIZATION_KILOBYTES_METRIC_DESCRIPTION;
}

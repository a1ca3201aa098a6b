package com.tibco.ep.dtm.builtinmetrics;

import com.tibco.ep.dtm.management.DtmResults;
import com.tibco.ep.dtm.metrics.api.AbstractMetricBuilder;
import com.tibco.ep.dtm.metrics.api.IMetric;
import com.tibco.ep.dtm.metrics.api.Registry;

import java.util.function.BiConsumer;

/**
 * Administration commands metrics. Encapsulates single metric defined by this EP application.
 *
 * @param <T>: expected inheritor of IMetric
 */
class BuiltinMetric<T extends IMetric> {

  private final T metric;

  private final BiConsumer<T, DtmResults> updater;

  /**
   * Registers the metric as soon as it is built; a rejected name or description surfaces as an
   * AssertionError rather than an IllegalArgumentException.
   */
  BuiltinMetric(String name, String description, AbstractMetricBuilder<T> builder, BiConsumer<T, DtmResults> updater) {
    try {
      this.metric = Registry.getInstance().register(name, description, builder);
    } catch (IllegalArgumentException ex) {
      // asserting that administer command metrics are registering with correct unique description
      throw new AssertionError(ex.getMessage());
    }
    this.updater = updater;
  }

  void unregister() {
    metric.unregister();
  }

  void update(DtmResults results) {
    // Hands the metric registered above, with each new result, to this metric's own handler.
    this.updater.accept(metric, results);
  }
}

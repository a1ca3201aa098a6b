package com.tibco.ep.dtm.webservices.metrics;

import com.codahale.metrics.Metric;
import com.kabira.platform.Transaction;
import com.tibco.ep.dtm.metrics.api.MetricType;
import com.tibco.ep.dtm.metrics.impl.MetricImpl;
import com.tibco.ep.dtm.metrics.reporter.Metrics;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * A service class that provides the functionality to retrieve metrics and filter them if desired.
 */
public class MetricsService {

    /**
     * This field is overwritten on every call. It only carries the map out of the anonymous
     * transaction body, which cannot assign a local variable of the enclosing method.
     */
    private Map<String, MetricImpl<? extends Metric>> metricsInfoMap;

    public MetricsService() {
    }

    /**
     * Returns the Metrics fitting the parameters
     *
     * @param prefixParameter string used to filter the resulted metric names.
     *                        The result will contain metrics whose name starts with this String.
     * @param typeParam       {@link MetricType} used to filter the resulted metrics.
     *                        The Type parameter can be used on the result of the prefix filter.
     * @return The map containing the metrics info mapped to the Metrics names.
     * If no metrics with the specified prefix/type exist, an empty map is returned.
     */
    public Map<String, MetricBean> getMetrics(Optional<String> prefixParameter, Optional<MetricType> typeParam) {
        // The metrics are read inside a platform transaction. The map is used only after execute()
        // returns.
        new Transaction("get all metrics") {
            @Override
            protected void run() {
                metricsInfoMap = Metrics.getInstance().getAllMetrics();
            }
        }.execute();

        // An absent prefix becomes "", and every name starts with "", so all metrics pass that
        // filter. The keys come from a map, so toMap never sees a duplicate key.
        return metricsInfoMap.entrySet().stream()
                .filter(entry -> entry.getKey().startsWith(prefixParameter.orElse("")))
                .filter(entry -> !typeParam.isPresent() || entry.getValue().getType() == typeParam.get())
                .map(infoMapEntry -> new AbstractMap.SimpleEntry<>(infoMapEntry.getKey(), new MetricBean(infoMapEntry.getValue())))
                .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
    }

    /**
     * Returns the metric fitting the metric name.
     *
     * @param name parameter used to match the metric name
     * @return metric information bean if match exists or {@link Optional#empty()} if no matches
     */
    public Optional<MetricBean> getMetric(String name) {
        new Transaction("get all metrics") {
            @Override
            protected void run() {
                metricsInfoMap = Metrics.getInstance().getAllMetrics();
            }
        }.execute();
        // The name must match a key exactly. No prefix matching is done here.
        if (metricsInfoMap.containsKey(name)) {
            return Optional.of(new MetricBean(metricsInfoMap.get(name)));
        } else {
            return Optional.empty();
        }
    }
}

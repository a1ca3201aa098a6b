/*
 * Provides the metric administration commands. display lists registered metrics filtered by a name
 * substring and a type. read writes one metric's current values as a single row. reset sends a
 * reset request by name to every engine's directed target. The column layouts for read are built
 * once, in the static block, into two parallel maps keyed by metric type; read looks them up, and
 * populateReadMetric and addRowValues then fill the row in the same column order. Commands report
 * success through commandComplete and failure through commandFailed.
 */
package com.tibco.ep.dtm.administration.metric;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.management.ColumnInfo;
import com.kabira.platform.management.Command;
import com.kabira.platform.management.Default;
import com.kabira.platform.management.ManagedEntity;
import com.kabira.platform.management.ManagementTarget;
import com.kabira.platform.management.Parameter;
import com.kabira.platform.management.Target;
import com.tibco.ep.dtm.dispatch.DirectedTarget;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.dtm.management.ColumnType;
import com.tibco.ep.dtm.metrics.api.ICounter;
import com.tibco.ep.dtm.metrics.api.IHistogram;
import com.tibco.ep.dtm.metrics.api.IMeter;
import com.tibco.ep.dtm.metrics.api.IMetric;
import com.tibco.ep.dtm.metrics.api.IRates;
import com.tibco.ep.dtm.metrics.api.ISnapshot;
import com.tibco.ep.dtm.metrics.api.ITimer;
import com.tibco.ep.dtm.metrics.api.MetricType;
import com.tibco.ep.dtm.metrics.dtm.MetricDirectedTarget;
import com.tibco.ep.dtm.metrics.dtm.MetricDirectedTargetParameter;
import com.tibco.ep.dtm.metrics.dtm.MetricDirectedTargetReturn;
import com.tibco.ep.dtm.metrics.impl.MetricImpl;
import com.tibco.ep.dtm.metrics.reporter.Metrics;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

@ManagementTarget(name = MetricTarget.METRIC_TARGET_NAME, description = "Manage and display metrics",managedEntities = ManagedEntity.METRICS)
public class MetricTarget extends Target {

	/**
	 * The annotation registers the target under this name, and the notifier unregisters it by the
	 * same value.
	 */
	static final String METRIC_TARGET_NAME = "metric";
	/**
	 * These two headers begin every read layout, in the order Last Reset, then Last Updated.
	 */
	private static final String LAST_UPDATED = "Last Updated";
	private static final String LAST_RESET = "Last Reset";

	/**
	 * Holds the ordered read column headers for each metric type; entry i here pairs with entry i
	 * in the type map below and with the i-th value written by addRowValues.
	 */
	private static final Map<MetricType, List<String>> READ_COLUMN_NAME_BY_METRIC_TYPE = new HashMap<>();
	private static final Map<MetricType, List<ColumnType>> READ_COLUMN_TYPE_BY_METRIC_TYPE = new HashMap<>();

    /**
     * These are the accepted values of display's type parameter; all maps to a null real type,
     * which display treats as no type filter.
     */
    private enum DisplayTypes {
        meter(MetricType.METER),
        counter(MetricType.COUNTER),
        histogram(MetricType.HISTOGRAM),
        timer(MetricType.TIMER),
        gauge(MetricType.GAUGE),
        all(null);
        
        private final MetricType realType;
        
        DisplayTypes(MetricType realType) {
            this.realType = realType;
        }
        
        public MetricType getRealType() {
            return this.realType;
        }
    }

    static {
        // Each initializer starts with the two timestamp columns and then appends its own columns.
        // COUNTER ends with 3 columns, METER with 7, HISTOGRAM with 13 and TIMER with 17. GAUGE
        // gets no entry.
        new ReadParamInitializer(MetricType.COUNTER)
            .parameter("Count", ColumnType.LONG);
        new ReadParamInitializer(MetricType.METER)
            .addMeter();
        new ReadParamInitializer(MetricType.HISTOGRAM)
            .parameter("Count", ColumnType.LONG)
            .addSnapshot();
        new ReadParamInitializer(MetricType.TIMER)
            .addMeter()
            .addSnapshot();
    }

    /**
     * Display a list of Metrics, filtered by a name and type
     */
    @Command(description="Display a list of registered Metrics")
    public void display(
        @Parameter(
            name="name",
            description="name of the Metric to display. Match with 'string contains'",
            defaultValue = @Default("")
        )
        String name,
        @Parameter(
                name="type",
                description="type of metrics to search. One of { meter, counter, histogram, timer, gauge, all }. (default: all)",
                defaultValue = @Default("all")
            )
            DisplayTypes type)
            {
        // The Name column is linked to the name parameter as its unique identifier; reset() is
        // called before the second and third columns are built on the same builder.
        ColumnInfo.Builder builder = new ColumnInfo.Builder();
        setColumns(List.of(
            builder
                .withName("Name")
                .withType(ColumnType.STRING)
                .withUniqueIdentifierParameter("name")
                .build(),
            builder
                .reset()
                .withName("Type")
                .withType(ColumnType.STRING)
                .build(),
            builder
                .reset()
                .withName("Description")
                .withType(ColumnType.STRING)
                .build()));
        MetricType metricType = type.getRealType();
        // The all value yields a null type and so an empty Optional, which the second filter
        // treats as matching every type.
        Optional<MetricType> metricTypeOptional = Optional.ofNullable(metricType);
        // Filters on the map key, not on getName. With the default empty name, contains("") is
        // true for every key. For example, name "req" with type timer keeps keys containing "req"
        // whose metric is a TIMER, sorted by key.
        Metrics.getInstance()
            .getAllMetrics()
            .entrySet()
            .stream()
            .filter(e -> e.getKey().contains(name))
            .filter(e -> !metricTypeOptional.isPresent() || e.getValue().getType() == metricTypeOptional.get())
            .sorted(Comparator.comparing(Map.Entry::getKey))
            .forEach(e -> addRow(new String[]{
                e.getValue().getName(),
                e.getValue().getType().toString(),
                e.getValue().getDescription()
            }));
        // Completes successfully even when no metric matched and no rows were added.
        commandComplete();
    }

    /**
     * Read data from a particular metric based on its tag.
     * @param name tag to retrieve metric data for. Taken to be exact.
     */
    @Command(description="Read a specific metric")
    public void read(
        @Parameter(
            name="name",
            description="The name of the metric to read",
            required = true
        )
        String name)
            {
        // Lookup is an exact key match, unlike display's substring match.
        IMetric metric = Metrics.getInstance().getAllMetrics().get(name);
        if (metric == null) {
            commandFailed("Could not find metric: " + name);
            return;
        }

        MetricType type = metric.getType();
        // These checks run only when assertions are enabled.
        assert READ_COLUMN_NAME_BY_METRIC_TYPE.containsKey(type) : type;
        assert READ_COLUMN_TYPE_BY_METRIC_TYPE.containsKey(type) : type;

        // Headers and types come from the static layout for this type, so populateReadMetric must
        // supply values in exactly that order.
        setColumns(READ_COLUMN_NAME_BY_METRIC_TYPE.get(type), READ_COLUMN_TYPE_BY_METRIC_TYPE.get(type));
        // Only an IllegalStateException becomes a command failure; other exceptions, such as the
        // UnsupportedOperationException for a gauge, propagate out of read.
        try {
            populateReadMetric(metric, type);
        }
        catch(IllegalStateException ise) {
            commandFailed("Could not read metric "+name+": "+ise.getMessage());
            return;
        }

        commandComplete();
    }

    /**
     * Read the metric and add data into the table.
     * @param metric metric to read.
     * @param type type of metric.
     */
    private void populateReadMetric(IMetric metric, MetricType type) {
        // Each case casts to the interface for its type, relying on getType matching the metric's
        // actual class.
        switch(type) {
            case GAUGE:
                // Gauges are not supported for reading
                throw new UnsupportedOperationException("Gauge read not covered yet.");
            case COUNTER:
                ICounter counter = (ICounter)metric;

                // A counter row is the two timestamps followed by the count.
                addRowValues(metric, counter.getCount());

                break;
            case HISTOGRAM:
                IHistogram histogram = (IHistogram)metric;
                ISnapshot snapshotHistogram = histogram.getSnapshot();
                // Values follow the HISTOGRAM layout: Count, then the addSnapshot columns in
                // order.
                addRowValues(metric,
                    histogram.getCount(),
                    snapshotHistogram.getMean(),
                    snapshotHistogram.getMin(),
                    snapshotHistogram.getMax(),
                    snapshotHistogram.getMedian(),
                    snapshotHistogram.getStdDev(),
                    snapshotHistogram.get75thPercentile(),
                    snapshotHistogram.get95thPercentile(),
                    snapshotHistogram.get98thPercentile(),
                    snapshotHistogram.get99thPercentile(),
                    snapshotHistogram.get999thPercentile()
                );
                break;
            case METER:
                IMeter meter = (IMeter)metric;
                IRates ratesMeter = meter.getRates();
                // Values follow addMeter's order: count, mean rate, then the one-, five- and
                // fifteen-minute rates.
                addRowValues(metric,
                    meter.getCount(),
                    ratesMeter.getMeanMinuteRate(),
                    ratesMeter.getOneMinuteRate(),
                    ratesMeter.getFiveMinuteRate(),
                    ratesMeter.getFifteenMinuteRate());
                break;
            case TIMER:
                ITimer timer = (ITimer)metric;
                ISnapshot snapshotTimer = timer.getSnapshot();
                IRates ratesTimer = timer.getRates();
                // Values follow the TIMER layout: the addMeter columns first, then the addSnapshot
                // columns.
                addRowValues(metric,
                    timer.getCount(),
                    ratesTimer.getMeanMinuteRate(),
                    ratesTimer.getOneMinuteRate(),
                    ratesTimer.getFiveMinuteRate(),
                    ratesTimer.getFifteenMinuteRate(),
                    snapshotTimer.getMean(),
                    snapshotTimer.getMin(),
                    snapshotTimer.getMax(),
                    snapshotTimer.getMedian(),
                    snapshotTimer.getStdDev(),
                    snapshotTimer.get75thPercentile(),
                    snapshotTimer.get95thPercentile(),
                    snapshotTimer.get98thPercentile(),
                    snapshotTimer.get99thPercentile(),
                    snapshotTimer.get999thPercentile()
                );
                break;
            default:
                throw new UnsupportedOperationException("Unknown metric type: "+ type);
        }
    }

	/**
	 * Add a row to the table with values
	 * 
	 * @param metric
	 *            metric
	 * @param objects
	 *            values
	 */
	private void addRowValues(IMetric metric, Object... objects) {
		// Builds the row as last-reset time, last-updated time, then the given values, matching
		// the first two columns of every layout. Timestamps are rendered in the JVM's default
		// zone. A null last-updated timestamp and any null value become empty strings. For
		// example, a counter with count 42 becomes [reset time, updated time or "", "42"].
		addRow(Stream
				.concat(Stream.of(metric.getLastResetTimeStamp().atZone(ZoneId.systemDefault())
						.format(MetricTarget.customFormatter),
						metric.getLastUpdatedTimeStamp() == null ? ""
								: metric.getLastUpdatedTimeStamp().atZone(ZoneId.systemDefault())
										.format(MetricTarget.customFormatter)),
						Stream.of(objects))
				.map(v -> v == null ? "" : v.toString())
				.toArray(String[]::new));
	}

    /**
     * Reset a metric with the given tag.
     * @param name tag of the metric
     */
    @Command(description="Reset a specific metric")
    public void reset(
        @Parameter(
            name="name",
            description="The name of the metric to reset",
            required = true
        )
        String name)
            {
        // This becomes true if at least one engine reports a successful reset.
        boolean metricFound = false;

        // Sends one reset request to each MetricDirectedTarget in the managed extent, addressed to
        // the engineMetricManager target on that entry's engineName.
        for (MetricDirectedTarget metricDirectedTarget : ManagedObject.extent(MetricDirectedTarget.class))
        {
            MetricDirectedTargetParameter metricDirectedTargetParameter =
                MetricDirectedTargetParameter.builder(MetricDirectedTarget.Method.RESET_METRIC)
                                             .withMetricName(name)
                                             .build();
            MetricDirectedTargetReturn returnValue = null;
            try {
                // The result is audited whether or not it reports success.
                returnValue = (MetricDirectedTargetReturn) DirectedTarget.invoke("engineMetricManager", metricDirectedTarget.engineName, metricDirectedTargetParameter);
                if (returnValue.isSuccessful())
                    metricFound = true;
                LoggingHelpers.audit(returnValue.toString());
            }
            catch(ReflectiveOperationException e)
            {
                // A reflective failure is rethrown unchecked, which leaves the loop and skips the
                // rest of the command.
                throw new IllegalStateException("should not happen" + e.getMessage());
            }
            finally{
                // The parameter and the return value are managed objects, so both are deleted
                // after every call, including when invoke throws. returnValue stays null if invoke
                // failed before assigning it.
                ManagedObject.delete(metricDirectedTargetParameter);
                if (returnValue != null)
                    ManagedObject.delete(returnValue);
            }
        }

    	// If there are no directed targets, the loop does nothing and the command fails as not
    	// found.
    	if(! metricFound) {
    		commandFailed("Could not find metric: " + name);
    		return;
    	}
    	
    	commandComplete();
    }

    /**
     * Helper class to populate maps of parameters for reading metrics.
     */
    private static class ReadParamInitializer {
        private final MetricType metricType;

        /**
         * Creates empty lists for the type and seeds them with the two timestamp columns. The
         * assertions reject a second initializer for the same type.
         */
        private ReadParamInitializer(MetricType metricType) {
            this.metricType = metricType;
            assert !READ_COLUMN_NAME_BY_METRIC_TYPE.containsKey(metricType) : metricType;
            assert !READ_COLUMN_TYPE_BY_METRIC_TYPE.containsKey(metricType) : metricType;
            READ_COLUMN_NAME_BY_METRIC_TYPE.put(metricType, new ArrayList<>());
            READ_COLUMN_TYPE_BY_METRIC_TYPE.put(metricType, new ArrayList<>());

            parameter(LAST_RESET, ColumnType.TIMESTAMP);
            parameter(LAST_UPDATED, ColumnType.TIMESTAMP);
        }

        /**
         * Appends to both maps together so their lists stay the same length, and returns this for
         * chaining.
         */
        ReadParamInitializer parameter(String name, ColumnType type) {
            READ_COLUMN_NAME_BY_METRIC_TYPE.get(metricType).add(name);
            READ_COLUMN_TYPE_BY_METRIC_TYPE.get(metricType).add(type);
            return this;
        }

        /**
         * Min and Max are typed LONG and the rest DOUBLE; the order must match the snapshot
         * getters used in populateReadMetric.
         */
        ReadParamInitializer addSnapshot() {
            parameter("Mean", ColumnType.DOUBLE);
            parameter("Min", ColumnType.LONG);
            parameter("Max", ColumnType.LONG);
            parameter("Median", ColumnType.DOUBLE);
            parameter("Standard Deviation", ColumnType.DOUBLE);
            parameter("75th Percentile", ColumnType.DOUBLE);
            parameter("95th Percentile", ColumnType.DOUBLE);
            parameter("98th Percentile", ColumnType.DOUBLE);
            parameter("99th Percentile", ColumnType.DOUBLE);
            parameter("99.9th Percentile", ColumnType.DOUBLE);
            return this;
        }

        /**
         * Count is part of the meter columns, so a layout using addMeter must not add Count again.
         */
        ReadParamInitializer addMeter() {
            parameter("Count", ColumnType.LONG);
            parameter("Mean One Minute Rate", ColumnType.DOUBLE);
            parameter("One Minute Rate", ColumnType.DOUBLE);
            parameter("Five Minute Rate", ColumnType.DOUBLE);
            parameter("Fifteen Minute Rate", ColumnType.DOUBLE);
            return this;
        }
    }

    /**
     * Formats to millisecond precision with a numeric zone offset, for both timestamp columns. It
     * is declared after the static block, which does not use it; only addRowValues reads it.
     */
    private static final DateTimeFormatter customFormatter = DateTimeFormatter
    		.ofPattern("yyyy-MM-dd HH:mm:ss.SSSZ");
}

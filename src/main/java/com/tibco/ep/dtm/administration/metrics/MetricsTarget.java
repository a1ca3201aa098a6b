/*
 * Exposes the metrics registry to the management command framework as three commands: display
 * lists metrics filtered by name substring and type, read prints one metric's current values, and
 * reset clears one metric. Each command declares its output columns with setColumns, adds rows
 * with addRow, and then reports commandComplete or commandFailed. The read column layouts for each
 * metric type are built once in the static block through ReadParamInitializer into two parallel
 * maps. populateReadMetric must produce values in the same order as those columns, and
 * addRowValues puts the Last Updated timestamp first.
 */
package com.tibco.ep.dtm.administration.metrics;

import com.kabira.platform.management.Command;
import com.kabira.platform.management.Default;
import com.kabira.platform.management.ManagementTarget;
import com.kabira.platform.management.Parameter;
import com.kabira.platform.management.Target;
import com.tibco.ep.dtm.management.ColumnType;
import com.tibco.ep.dtm.metrics.api.ICounter;
import com.tibco.ep.dtm.metrics.api.IHistogram;
import com.tibco.ep.dtm.metrics.api.IMeter;
import com.tibco.ep.dtm.metrics.api.IMetric;
import com.tibco.ep.dtm.metrics.api.IRates;
import com.tibco.ep.dtm.metrics.api.ISnapshot;
import com.tibco.ep.dtm.metrics.api.ITimer;
import com.tibco.ep.dtm.metrics.api.MetricType;
import com.tibco.ep.dtm.metrics.reporter.Metrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Target for the TIBCO Metrics. This allows for managing and viewing the current metrics that the system has.
 */
@ManagementTarget( name = "metrics", description = "Manage and display metrics" )
public class MetricsTarget
        extends Target {

    /**
     * The empty default name matches every metric because any string contains the empty string,
     * and the default type all applies no type filter, so a bare display lists everything.
     */
    @Command( description = "Display a list of registered Metrics" )
    public void display(
            @Parameter(name = "name",
                    description = "name of the Metric to display. Match with 'string contains'",
                    defaultValue = @Default( "" ) ) String name,
            @Parameter( name = "type",
                    description = "type of metrics to search. One of { meter, counter, histogram, timer, gauge, all }. (default: all)",
                    defaultValue = @Default( "all" ) )
                    DisplayTypes type )
    {
        // The three string columns match the three values (name, type, description) that each row
        // below supplies.
        setColumns( DISPLAY_COLUMNS, DISPLAY_COLUMNS_TYPES );
        MetricType metricType = type.getRealType();
        // For all, getRealType returns null, which becomes an empty Optional and switches off the
        // type filter.
        Optional<MetricType> metricTypeOptional = Optional.ofNullable( metricType );

        // Filtering and sorting use the map key, while the first column shows getName(). For
        // example, name "queue" with type counter keeps only counters whose key contains "queue",
        // listed in ascending key order.
        Metrics.getInstance().getAllMetrics()
               .entrySet()
               .stream()
               .filter( e -> e.getKey().contains( name ) )
               .filter( e -> !metricTypeOptional.isPresent() || e.getValue().getType() == metricTypeOptional.get() )
               .sorted( Comparator.comparing( Map.Entry::getKey ) )
               .forEach( e -> addRow( new String[] { e.getValue().getName(), e.getValue().getType().toString(),
                       e.getValue().getDescription() } ) );
        commandComplete();
    }

    @Command( description = "Read a specific metric" )
    public void read(
            @Parameter( name = "name",
                    description = "The name of the metric to read", required = true ) String name )
    {
        // Unlike display, read needs the exact registry key, not a substring.
        IMetric metric = Metrics.getInstance().getAllMetrics().get( name );
        if( metric == null )
        {
            commandFailed( "Could not find metric: " + name );
            return;
        }

        MetricType type = metric.getType();
        // The static block registers layouts only for COUNTER, METER, HISTOGRAM and TIMER; when
        // assertions are enabled, these checks stop a read of any other type before its columns
        // are set.
        assert READ_COLUMN_NAME_BY_METRIC_TYPE.containsKey( type ) : type;
        assert READ_COLUMN_TYPE_BY_METRIC_TYPE.containsKey( type ) : type;
        setColumns( READ_COLUMN_NAME_BY_METRIC_TYPE.get( type ), READ_COLUMN_TYPE_BY_METRIC_TYPE.get( type ) );

        // Only IllegalStateException is turned into a command failure; the
        // UnsupportedOperationException thrown by populateReadMetric is not caught here.
        try
        {
            populateReadMetric( metric, type );
        }
        catch( IllegalStateException ise )
        {
            commandFailed( "Could not read metric " + name + ": " + ise.getMessage() );
            return;
        }
        commandComplete();
    }

    /**
     * The values added for each type must line up one for one with the columns registered for that
     * type, after the Last Updated column. For example, a counter has the columns Last Updated and
     * Count and produces the row [timestamp, count].
     */
    private void populateReadMetric(
            IMetric metric,
            MetricType type )
    {
        switch( type )
        {
            case GAUGE:
                throw new UnsupportedOperationException( "Gauge read not covered yet." );

            case COUNTER:
                ICounter counter = (ICounter) metric;
                addRowValues( metric, counter.getCount() );
                break;

            case HISTOGRAM:
                IHistogram histogram = (IHistogram) metric;
                ISnapshot snapshotHistogram = histogram.getSnapshot();
                // Count plus the ten snapshot values, matching parameter("Count").addSnapshot(),
                // which gives 12 columns including Last Updated.
                addRowValues( metric,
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
                              snapshotHistogram.get999thPercentile() );
                break;

            case METER:
                IMeter meter = (IMeter) metric;
                IRates ratesMeter = meter.getRates();
                // Count and the four rates, in the same order as addMeter declares them.
                addRowValues( metric,
                              meter.getCount(),
                              ratesMeter.getMeanMinuteRate(),
                              ratesMeter.getOneMinuteRate(),
                              ratesMeter.getFiveMinuteRate(),
                              ratesMeter.getFifteenMinuteRate() );
                break;

            case TIMER:
                ITimer timer = (ITimer) metric;
                ISnapshot snapshotTimer = timer.getSnapshot();
                IRates ratesTimer = timer.getRates();
                // The values follow addMeter() then addSnapshot(): count, four rates, then ten
                // snapshot statistics, for 16 columns including Last Updated.
                addRowValues( metric,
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
                              snapshotTimer.get999thPercentile() );
                break;

            default:
                throw new UnsupportedOperationException( "Unknown metric type: " + type );
        }
    }

    /**
     * The timestamp goes first because every layout starts with LAST_UPDATED, added by the
     * ReadParamInitializer constructor; a null value becomes an empty string instead of failing in
     * toString.
     */
    private void addRowValues(
            IMetric metric,
            Object... objects )
    {
        // Stream of the Last Updated and the object list that is passed in. Convert it to string, toString, and throw in an array of strings. Pass it to addRow.
        addRow( Stream.concat( Stream.of( metric.getLastUpdatedTimeStamp() ), Stream.of( objects ) )
                      .map( v -> v == null ? "" : v.toString() ).toArray( String[]::new ) );
    }

    @Command( description = "Reset a specific metric" )
    public void reset(
            @Parameter( name = "name",
                    description = "The name of the metric to reset", required = true ) String name )
    {
        // The exact-key lookup and not-found handling match read; an IllegalStateException raised
        // by the metric's own reset is reported as a failure.
        IMetric metric = Metrics.getInstance().getAllMetrics().get( name );
        if( metric == null )
        {
            commandFailed( "Could not find metric: " + name );
            return;
        }
        try
        {
            metric.reset();
        }
        catch( IllegalStateException ise )
        {
            commandFailed( "Cannot reset metric " + name + ": " + ise.getMessage() );
            return;
        }
        commandComplete();
    }

    /**
     * The constant names are the lowercase words listed in the type parameter's description; all
     * carries a null MetricType, meaning no type filter.
     */
    private enum DisplayTypes
    {
        meter( MetricType.METER ),
        counter( MetricType.COUNTER ),
        histogram( MetricType.HISTOGRAM ),
        timer( MetricType.TIMER ),
        gauge( MetricType.GAUGE ),
        all( null );

        private final MetricType realType;

        DisplayTypes(
                MetricType realType )
        {
            this.realType = realType;
        }

        public MetricType getRealType()
        {
            return realType;
        }
    }

    /**
     * Appends each column name and column type to the two static maps in lock-step, so index i in
     * both lists describes the same column. Its methods return this so that a layout can be
     * declared in one chained expression.
     */
    private static class ReadParamInitializer
    {
        private final MetricType metricType;

        private ReadParamInitializer(
                MetricType metricType )
        {
            this.metricType = metricType;
            // These checks reject registering the same type twice, which would otherwise replace
            // the lists built earlier for that type.
            assert !READ_COLUMN_NAME_BY_METRIC_TYPE.containsKey( metricType ) : metricType;
            assert !READ_COLUMN_TYPE_BY_METRIC_TYPE.containsKey( metricType ) : metricType;
            READ_COLUMN_NAME_BY_METRIC_TYPE.put( metricType, new ArrayList<>() );
            READ_COLUMN_TYPE_BY_METRIC_TYPE.put( metricType, new ArrayList<>() );
            // Every layout therefore begins with the timestamp column that addRowValues fills
            // first.
            parameter( LAST_UPDATED, ColumnType.TIMESTAMP );
        }

        /**
         * The map entries this appends to must already exist; the constructor creates them, so
         * parameter is only reachable on a constructed initializer.
         */
        ReadParamInitializer parameter(
                String name,
                ColumnType type )
        {
            READ_COLUMN_NAME_BY_METRIC_TYPE.get( metricType ).add( name );
            READ_COLUMN_TYPE_BY_METRIC_TYPE.get( metricType ).add( type );
            return this;
        }

        /**
         * The ten statistics are added in the order populateReadMetric reads them from ISnapshot.
         */
        ReadParamInitializer addSnapshot()
        {
            parameter( "Mean", ColumnType.DOUBLE );
            parameter( "Min", ColumnType.DOUBLE );
            parameter( "Max", ColumnType.DOUBLE );
            parameter( "Median", ColumnType.DOUBLE );
            parameter( "Standard Deviation", ColumnType.DOUBLE );
            parameter( "75th Percentile", ColumnType.DOUBLE );
            parameter( "95th Percentile", ColumnType.DOUBLE );
            parameter( "98th Percentile", ColumnType.DOUBLE );
            parameter( "99th Percentile", ColumnType.DOUBLE );
            parameter( "999th Percentile", ColumnType.DOUBLE );
            return this;
        }

        /**
         * Count is included here, so the TIMER layout gets its count column from this method and
         * not from a separate parameter call.
         */
        ReadParamInitializer addMeter()
        {
            parameter( "Count", ColumnType.LONG );
            parameter( "Mean One Minute Rate", ColumnType.DOUBLE );
            parameter( "One Minute Rate", ColumnType.DOUBLE );
            parameter( "Five Minute Rate", ColumnType.DOUBLE );
            parameter( "Fifteen Minute Rate", ColumnType.DOUBLE );
            return this;
        }
    }

    /**
     * These three names pair by index with DISPLAY_COLUMNS_TYPES.
     */
    private static final List<String> DISPLAY_COLUMNS = Arrays.asList( "Name", "Type", "Description" );

    private static final List<ColumnType> DISPLAY_COLUMNS_TYPES = Arrays
            .asList( ColumnType.STRING, ColumnType.STRING, ColumnType.STRING );

    private static final String LAST_UPDATED = "Last Updated";

    /**
     * Keyed by metric type, filled only in the static block, and only read afterwards by read.
     */
    private static final Map<MetricType, List<String>> READ_COLUMN_NAME_BY_METRIC_TYPE = new HashMap<>();

    private static final Map<MetricType, List<ColumnType>> READ_COLUMN_TYPE_BY_METRIC_TYPE = new HashMap<>();

    /**
     * Static initializers run in source order, so this block must stay below the map declarations;
     * if it ran earlier, the maps would still be null when ReadParamInitializer writes to them.
     */
    static
    {
        // Construct the read column name and type maps.
        new ReadParamInitializer( MetricType.COUNTER ).parameter( "Count", ColumnType.LONG );
        new ReadParamInitializer( MetricType.METER ).addMeter();
        new ReadParamInitializer( MetricType.HISTOGRAM ).parameter( "Count", ColumnType.LONG ).addSnapshot();
        // Gives 16 columns: Last Updated, Count, four rates and ten snapshot statistics.
        new ReadParamInitializer( MetricType.TIMER ).addMeter().addSnapshot();
    }
}

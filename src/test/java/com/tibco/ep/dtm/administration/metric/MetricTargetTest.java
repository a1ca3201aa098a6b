/*
 * Exercises the display, read and reset commands of the metric administration target against a
 * registry holding one metric of each type. register() starts the notifier as the administration
 * engine and registers the fixture metrics once for all tests. unregister() removes every name in
 * NAMES, including reset.count, which only one test adds, and then terminates the notifier. The
 * registry is a process-wide singleton that refuses duplicate names, so any metric a test
 * registers must be listed in NAMES.
 */
package com.tibco.ep.dtm.administration.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.codahale.metrics.Gauge;
import com.tibco.ep.dtm.management.TestCommand;
import com.tibco.ep.dtm.metrics.api.AbstractMetricBuilder;
import com.tibco.ep.dtm.metrics.api.ICounter;
import com.tibco.ep.dtm.metrics.api.IHistogram;
import com.tibco.ep.dtm.metrics.api.IMeter;
import com.tibco.ep.dtm.metrics.api.IMetric;
import com.tibco.ep.dtm.metrics.api.ITimer;
import com.tibco.ep.dtm.metrics.api.MetricType;
import com.tibco.ep.dtm.metrics.api.Registry;
import com.tibco.ep.dtm.metrics.impl.MetricImpl;
import java.time.Duration;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MetricTargetTest {

    private static final MetricAdminNotifier NOTIFIER = new MetricAdminNotifier();
    /**
     * Every name this class registers, including reset.count from the reset test. unregister walks
     * this list, so a new fixture metric has to be added here.
     */
    private static final String[] NAMES = { "m.count", "m.meter", "m.hist", "m.timer", "m.gauge", "other.count", "reset.count" };


    /**
     * Gauge whose value is always 1. It gives the registry a GAUGE-typed metric through a builder,
     * since only counter, meter, histogram and timer have ready builders here.
     */
    static class TestGauge extends MetricImpl<Gauge<Long>> {
        TestGauge(String name, String description) {
            super(name, description, MetricType.GAUGE);
        }

        @Override
        protected Gauge<Long> newMetric() {
            return () -> 1L;
        }
    }

    @BeforeAll
    static void register() {
        // preConfigurationInitialize depends on the engine name, so the property has to be set
        // before the notifier starts.
        System.setProperty("com.kabira.platform.engine.name", "System::administration");
        NOTIFIER.preConfigurationInitialize();
        Registry registry = Registry.getInstance();
        // Fixture values that the read test checks: count 3, meter 5 events, histogram values 2
        // and 4, and a single 10 ns timer update.
        registry.register("m.count", "a counter", ICounter.builder()).increment(3);
        registry.register("m.meter", "a meter", IMeter.builder()).markEvent(5);
        IHistogram histogram = registry.register("m.hist", "a histogram", IHistogram.builder());
        histogram.addValue(2);
        histogram.addValue(4);
        registry.register("m.timer", "a timer", ITimer.builder()).update(Duration.ofNanos(10));
        // The gauge has no ready builder, so an anonymous builder supplies a TestGauge under the
        // registered name and description.
        registry.register("m.gauge", "a gauge", new AbstractMetricBuilder<IMetric>() {
            @Override
            protected IMetric build(String name, String description) {
                return new TestGauge(name, description);
            }
        });
        registry.register("other.count", "another counter", ICounter.builder());
    }

    @AfterAll
    static void unregister() {
        for (String name : NAMES) {
            Registry.getInstance().unregister(name);
        }
        NOTIFIER.postConfigurationTerminate();
    }

    @Test
    void displayFiltersByNameAndType() {
        TestCommand all = TestCommand.run("display", "metric", "name=m.");
        assertEquals(List.of("Name", "Type", "Description"), all.columns);
        // The "m." prefix matches the five fixture metrics but not other.count or reset.count, and
        // m.count is expected as the first row.
        assertEquals(5, all.rows.size());
        assertEquals(List.of("m.count", "COUNTER", "a counter"), all.rows.get(0));

        String[][] byType = { { "counter", "m.count" }, { "meter", "m.meter" }, { "histogram", "m.hist" },
            { "timer", "m.timer" }, { "gauge", "m.gauge" } };
        for (String[] type : byType) {
            TestCommand display = TestCommand.run("display", "metric", "name=m.", "type=" + type[0]);
            assertEquals(1, display.rows.size(), type[0]);
            assertEquals(type[1], display.rows.get(0).get(0));
        }
        // Type values are expected in lowercase. The uppercase form fails as an invalid value
        // instead of simply matching nothing.
        assertEquals("Invalid value for parameter type: COUNTER",
            TestCommand.run("display", "metric", "type=COUNTER").failure);
    }

    @Test
    void readGivesEachTypeItsColumns() {
        TestCommand read = TestCommand.run("read", "metric", "name=m.count");
        assertNull(read.failure);
        // Columns depend on the metric type. A counter has the two timestamps followed by Count,
        // so the value 3 sits at index 2.
        assertEquals(List.of("Last Reset", "Last Updated", "Count"), read.columns);
        assertEquals("3", read.rows.get(0).get(2));

        read = TestCommand.run("read", "metric", "name=m.meter");
        assertEquals(7, read.columns.size());
        assertEquals("5", read.rows.get(0).get(2));

        read = TestCommand.run("read", "metric", "name=m.hist");
        assertEquals(13, read.columns.size());
        // For the histogram values 2 and 4, columns 2 to 5 read count 2, mean 3.0, min 2 and max
        // 4.
        assertEquals(List.of("2", "3.0", "2", "4"), read.rows.get(0).subList(2, 6));

        read = TestCommand.run("read", "metric", "name=m.timer");
        assertEquals(17, read.columns.size());
        assertEquals(17, read.rows.get(0).size());
        // Index 9 of the 17 timer columns holds the single 10 ns update recorded in register().
        assertEquals("10", read.rows.get(0).get(9));
    }

    @Test
    void readRefusesUnknownNamesAndGauges() {
        // Unknown names, gauges and a missing name parameter each produce their own failure text.
        assertEquals("Could not find metric: none", TestCommand.run("read", "metric", "name=none").failure);
        assertEquals("Gauge read not covered yet.", TestCommand.run("read", "metric", "name=m.gauge").failure);
        assertEquals("Missing required parameter: name", TestCommand.run("read", "metric").failure);
    }

    @Test
    void resetGoesThroughTheEngineMetricManager() {
        ICounter counter = Registry.getInstance().register("reset.count", "reset", ICounter.builder());
        counter.increment(2);
        TestCommand reset = TestCommand.run("reset", "metric", "name=reset.count");
        assertNull(reset.failure);
        assertEquals(0, counter.getCount());
        assertNull(counter.getLastUpdatedTimeStamp());
        // After reset, the Last Updated column at index 1 is empty, matching the null timestamp
        // checked above.
        assertEquals("", TestCommand.run("read", "metric", "name=reset.count").rows.get(0).get(1));
        assertEquals("Could not find metric: none", TestCommand.run("reset", "metric", "name=none").failure);
    }

    @Test
    void registryRefusesADuplicateName() {
        // m.count is already registered by register(), so a second registration under that name
        // must throw.
        assertThrows(IllegalArgumentException.class,
            () -> Registry.getInstance().register("m.count", "again", ICounter.builder()));
    }
}

/*
 * Runs the display, read and reset flow against the metrics target with one histogram registered
 * only for this test. The finally block always unregisters it and terminates the notifier so the
 * shared registry is left clean. Here a read has 12 columns starting at Last Updated, so after a
 * single addValue(7) the values at indices 1 to 4 are count 1, mean 7.0, min 7 and max 7.
 */
package com.tibco.ep.dtm.administration.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.tibco.ep.dtm.management.TestCommand;
import com.tibco.ep.dtm.metrics.api.IHistogram;
import com.tibco.ep.dtm.metrics.api.Registry;
import java.util.List;
import org.junit.jupiter.api.Test;

class MetricsTargetTest {

    @Test
    void displayReadAndResetAMetric() {
        MetricsAdminNotifier notifier = new MetricsAdminNotifier();
        notifier.preConfigurationInitialize();
        IHistogram histogram = Registry.getInstance().register("ms.hist", "sizes", IHistogram.builder());
        try {
            histogram.addValue(7);
            TestCommand display = TestCommand.run("display", "metrics", "name=ms.", "type=histogram");
            assertEquals(List.of(List.of("ms.hist", "HISTOGRAM", "sizes")), display.rows);
            // The type filter excludes the histogram, so filtering the same prefix by meter gives
            // zero rows rather than a failure.
            assertEquals(0, TestCommand.run("display", "metrics", "name=ms.", "type=meter").rows.size());

            TestCommand read = TestCommand.run("read", "metrics", "name=ms.hist");
            assertEquals(12, read.columns.size());
            assertEquals("Last Updated", read.columns.get(0));
            assertEquals(List.of("1", "7.0", "7", "7"), read.rows.get(0).subList(1, 5));

            assertNull(TestCommand.run("reset", "metrics", "name=ms.hist").failure);
            assertEquals(0, histogram.getCount());
            assertEquals("Could not find metric: none", TestCommand.run("reset", "metrics", "name=none").failure);
        } finally {
            histogram.unregister();
            notifier.postConfigurationTerminate();
        }
    }
}

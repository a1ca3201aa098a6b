/*
 * Starts a node in-process and checks that it registers eight builtin metrics whose descriptions
 * name the node. It also checks that the transaction meter and the shared memory histogram receive
 * values while the node runs, and that stopping the node removes every builtin metric. builtins()
 * filters the reporter's full metric map down to the keys with the builtin. prefix.
 */
package com.tibco.ep.dtm.builtinmetrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.Node;
import com.kabira.platform.Transaction;
import com.tibco.ep.dtm.metrics.api.IHistogram;
import com.tibco.ep.dtm.metrics.api.IMeter;
import com.tibco.ep.dtm.metrics.api.IMetric;
import com.tibco.ep.dtm.metrics.reporter.Metrics;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class BuiltinMetricsTest {

    private static Map<String, IMetric> builtins() {
        return Metrics.getInstance().getAllMetrics().entrySet().stream().filter(e -> e.getKey().startsWith("builtin."))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    @Test
    void nodeFeedsTheBuiltinMetricsFromTheHistoryStream() throws Exception {
        // Node output goes to a null stream so the test log stays quiet.
        Node node = new Node(new PrintStream(OutputStream.nullOutputStream()));
        node.start(Map.of("nodename", "B.dtm", "webport", "0", "installpath", System.getProperty("java.io.tmpdir") + "/nodes/B.dtm"));
        try {
            Map<String, IMetric> builtins = builtins();
            assertEquals(8, builtins.size(), builtins.keySet().toString());
            assertEquals("Current idle CPU utilization percentage of the machine of node B.dtm",
                builtins.get(DtmMetricsTask.BUILTIN_CPU_IDLE_UTILIZATION_PERCENTAGE).getDescription());

            IHistogram memory = (IHistogram) builtins.get(DtmMetricsTask.BUILTIN_NODE_SHARED_MEMORY_KILOBYTES);
            IMeter transactions = (IMeter) builtins.get(DtmMetricsTask.BUILTIN_NODE_TRANSACTIONS_TOTAL_RATE);
            // The transaction meter only moves once the node has done work. Empty transactions are
            // run every 100 ms until it counts one or 20 seconds pass, and the assertion after the
            // loop catches a timeout.
            long end = System.currentTimeMillis() + 20000;
            while (transactions.getCount() == 0 && System.currentTimeMillis() < end) {
                new Transaction("work") {
                    @Override
                    protected void run() {
                    }
                }.execute();
                Thread.sleep(100);
            }
            assertTrue(transactions.getCount() > 0);
            assertTrue(memory.getCount() > 0 && memory.getSnapshot().getMax() > 0);
        } finally {
            node.stop();
        }
        // Checked after stop, so it proves that shutting down the node unregisters every builtin
        // metric.
        assertEquals(0, builtins().size());
    }
}

/*
 * Bootstraps a node install with one application fragment, then starts the node in-process as the
 * administration engine. It checks that a registered IEngineNotifier hears engine e1 start in
 * Running state and later stop, that a metric reset reaches e1 and is audited, and that a directed
 * call to an unknown engine fails. The notifier and an appender on the audit logger are attached
 * before the node starts, so no event is missed. The notifier is unregistered only after the node
 * stops, which is why the final list includes the stopping event.
 */
package com.tibco.ep.dtm.enginenotifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.kabira.platform.Node;
import com.kabira.platform.ktvmadmin.engine.State;
import com.tibco.ep.dtm.dispatch.DirectedTarget;
import com.tibco.ep.dtm.management.TestCommand;
import com.tibco.ep.dtm.nodeinstall.NodeInstall;
import com.tibco.ep.dtm.nodeinstall.TestArchive;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class ApplicationEngineTest {

    @TempDir
    Path folder;

    @Test
    void applicationEnginesNotifyAndShareTheirMetricManagers() throws Exception {
        Path node = folder.resolve("node");
        NodeInstall.execute(new String[] { "bootstrap", "nodename=A.x", "installpath=" + node,
            "application=" + TestArchive.application(folder, "frag1"), "nodedeploy=" + TestArchive.nodeDeploy(folder),
            "substitutions=COLOR=red" });

        System.setProperty("com.kabira.platform.engine.name", "System::administration");
        // Notifier callbacks may arrive on node threads while the test thread polls this list, so
        // a copy-on-write list keeps reads consistent.
        List<String> heard = new CopyOnWriteArrayList<>();
        IEngineNotifier notifier = new IEngineNotifier() {
            @Override
            public void started(IEngineInformation engine) {
                heard.add("started " + engine.getName() + " " + engine.getFragmentIdentifier() + " " + engine.getState());
            }

            @Override
            public void stopping(IEngineInformation engine) {
                heard.add("stopping " + engine.getName());
            }
        };
        EngineNotifier.register(notifier);
        ListAppender<ILoggingEvent> audit = new ListAppender<>();
        audit.start();
        ((Logger) LoggerFactory.getLogger("com.tibco.ep.dtm.audit")).addAppender(audit);

        Node admin = new Node(new PrintStream(OutputStream.nullOutputStream()));
        admin.start(Map.of("nodename", "A.x", "installpath", node.toString(), "webport", "0"));
        try {
            long end = System.currentTimeMillis() + 60000;
            // The engine starts asynchronously, so the test polls every 100 ms for up to 60
            // seconds until the first notification arrives.
            while (heard.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertEquals(List.of("started e1 frag1 " + State.Running), heard);

            // Resetting a builtin metric from the administration engine is forwarded to e1. The
            // audit logger records the directed-target return with the metric name, engine name
            // and success flag.
            assertNull(TestCommand.run("reset", "metric", "name=builtin.node.transactions.total.rate").failure);
            assertTrue(audit.list.stream().anyMatch(e -> e.getFormattedMessage().equals("MetricDirectedTargetReturn"
                + " {metricName=builtin.node.transactions.total.rate, engineName=e1, successful=true}")), audit.list.toString());

            // An unknown engine name surfaces as a ReflectiveOperationException with an
            // unreachable-engine message.
            assertEquals("Engine nope cannot be reached", assertThrows(ReflectiveOperationException.class,
                () -> DirectedTarget.invoke(EngineNotificationDirectedTarget.TARGET_NAME, "nope", null)).getMessage());
        } finally {
            admin.stop();
            EngineNotifier.unregister(notifier);
        }
        assertEquals(List.of("started e1 frag1 " + State.Running, "stopping e1"), heard);
    }
}

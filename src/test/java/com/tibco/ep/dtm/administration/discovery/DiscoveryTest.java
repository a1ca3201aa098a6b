/*
 * Checks when the discovery machinery starts. A full node launched in a child JVM with discovery
 * type K8s must start and then stop both the Kubernetes cache and node discovery. When
 * ComponentNotifier is driven in-process, an application engine starts only the cache, and a
 * differently cased type starts nothing. The in-process tests pass their inputs through system
 * properties, so clearSettings removes them after each test to keep one test's engine name or
 * discovery type out of the next.
 */
package com.tibco.ep.dtm.administration.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.discovery.DiscoveryService;
import com.tibco.ep.dtm.discovery.KubernetesBridge;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DiscoveryTest {

    @AfterEach
    void clearSettings() {
        System.clearProperty("com.kabira.platform.engine.name");
        System.clearProperty("com.tibco.ep.dtm.discovery.type");
    }

    @Test
    void nodeStartedWithK8sRunsDiscoveryAndStopsIt() throws Exception {
        // Launches the node with the test's own JVM and class path so Node and the discovery
        // classes resolve the same way. Merging stderr into stdout lets a single read collect
        // every log line for the assertions below.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
            + "java", "-cp", System.getProperty("java.class.path"), "com.kabira.platform.Node", "nodename=K.dtm",
            "discoverytype=K8s", "webport=0").redirectErrorStream(true);
        builder.environment().put("SW_DEBUG", "0x4000");
        Process node = builder.start();
        // The unknown target shows the command loop is reading input before "stop node" ends the
        // process. Closing stdin marks the end of the commands.
        node.getOutputStream().write("show nothing\nstop node\n".getBytes(StandardCharsets.UTF_8));
        node.getOutputStream().close();
        // The wait is bounded so a node that never stops fails the test instead of blocking it.
        assertTrue(node.waitFor(60, TimeUnit.SECONDS));
        String output = new String(node.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(0, node.exitValue(), output);
        assertTrue(output.contains("Command failed: Unknown target: nothing"), output);
        for (String line : new String[] { "Kubernetes cache started for node K.dtm", "registered", "Node discovery started",
            "Kubernetes cache stopped", "unregistered", "Node discovery stopped", "Node stopped" }) {
            assertTrue(output.contains(line), line + " in " + output);
        }
        // Discovery must be reported as started before the node reports itself started, so its
        // line has to appear earlier in the output.
        assertTrue(output.indexOf("Node discovery started") < output.indexOf("of node K.dtm started"), output);
    }

    @Test
    void applicationEngineStartsOnlyTheCache() throws Exception {
        // A non-administration engine name with type K8s takes the application-engine path: the
        // cache runs, no cache node name is set and no discovery bridge is registered.
        System.setProperty("com.kabira.platform.engine.name", "default-engine-for-a");
        System.setProperty("com.tibco.ep.dtm.discovery.type", "K8s");
        ComponentNotifier notifier = new ComponentNotifier();
        notifier.preConfigurationInitialize();
        assertTrue(KubernetesBridge.isCacheRunning());
        assertNull(KubernetesBridge.getCacheNodeName());
        assertTrue(DiscoveryService.getBridges().isEmpty());
        notifier.postConfigurationTerminate();
        assertFalse(KubernetesBridge.isCacheRunning());
    }

    @Test
    void otherDiscoveryTypesStartNothing() throws Exception {
        System.setProperty("com.kabira.platform.engine.name", "System::administration");
        // Lowercase "k8s" with the administration engine name is expected to start neither the
        // cache nor discovery, so the type match is case sensitive.
        System.setProperty("com.tibco.ep.dtm.discovery.type", "k8s");
        ComponentNotifier notifier = new ComponentNotifier();
        notifier.preConfigurationInitialize();
        assertFalse(KubernetesBridge.isCacheRunning());
        assertFalse(DiscoveryService.isRunning());
        notifier.postConfigurationTerminate();
    }
}

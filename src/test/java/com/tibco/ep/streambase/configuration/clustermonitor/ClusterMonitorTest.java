/*
 * Loads ClusterMonitor configurations through the configuration service on a test engine whose
 * component notifier is initialized, and checks the exact refusal messages. One part checks
 * invalid statistics commands. The other checks the rule that at most one monitor may apply to an
 * engine. The helpers write the HOCON text, so each case supplies only the body inside
 * ClusterMonitor. The loads depend on their order: good must be active before its version 2 and
 * before second are refused. The finally block deactivates only what was activated.
 */
package com.tibco.ep.streambase.configuration.clustermonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.ConfigurationService;
import com.tibco.ep.dtm.management.TestEngine;
import org.junit.jupiter.api.Test;

class ClusterMonitorTest {

    private static final String TYPE = "com.tibco.ep.streambase.configuration.clustermonitor";

    private static String monitor(String name, String body) {
        return monitor(name, "1", body);
    }

    /**
     * For example, monitor("good", "3", "commands = []") gives version "3" with commands = []
     * inside configuration.ClusterMonitor.
     */
    private static String monitor(String name, String version, String body) {
        return "name = " + name + "\nversion = \"" + version + "\"\ntype = \"" + TYPE + "\"\nconfiguration = { ClusterMonitor = {\n" + body + "\n} }\n";
    }

    /**
     * Returns the message of the ConfigurationException thrown by load; if the load succeeds,
     * assertThrows fails the test.
     */
    private static String refusal(String name, String body) {
        return assertThrows(ConfigurationException.class, () -> ConfigurationService.load(name, monitor(name, body))).getMessage();
    }

    @Test
    void auditsCommandsAndAllowsOneMonitorAnEngine() throws Exception {
        TestEngine.start();
        ComponentNotifier component = new ComponentNotifier();
        component.postConfigurationInitialize();
        try {
            // One command with three faults gives one message, with the faults' texts joined in
            // this order: delimiter, snapshot, missing statistics.
            assertEquals("Command may not contain the delimiter parameter. The snapshot statistics command is not allowed. "
                + "A statistics parameter is required with a statistics target command", refusal("bad",
                    "commands = [ { targetName = statistics, commandName = snapshot, parameters = { delimiter = \",\" } } ]"));
            assertEquals("The statistics parameter may not contain multiple statistics", refusal("multi",
                "commands = [ { targetName = statistics, commandName = display, parameters = { statistics = \"a,b\" } } ]"));

            ConfigurationService.load("good", monitor("good",
                "commands = [ { targetName = statistics, commandName = display, parameters = { statistics = engine } } ]"));
            // A new version of an active configuration goes through the same checks. This single
            // fault's message keeps its trailing space.
            assertEquals("The snapshot statistics command is not allowed. ", assertThrows(ConfigurationException.class, () ->
                ConfigurationService.load("good", monitor("good", "2", "commands = [ { targetName = statistics, commandName = snapshot,"
                    + " parameters = { statistics = engine } } ]"))).getMessage());
            ConfigurationService.load("good", monitor("good", "3", "commands = []"));
            // With good version 3 still active, and no engine pattern set in either, the count of
            // 2 is good plus second.
            assertEquals("2 ClusterMonitor configurations apply to engine System::administration; at most 1 allowed",
                refusal("second", "commands = []"));
            // The pattern other.* does not match System::administration, so this monitor loads
            // beside good without breaking the one-per-engine rule.
            ConfigurationService.load("elsewhere", monitor("elsewhere", "associatedWithEngines = [ \"other.*\" ]"));
        } finally {
            // bad, multi and second were never activated, so only good and elsewhere are
            // deactivated here.
            ConfigurationService.deactivate(TYPE, "good");
            ConfigurationService.deactivate(TYPE, "elsewhere");
            component.postConfigurationTerminate();
        }
    }
}

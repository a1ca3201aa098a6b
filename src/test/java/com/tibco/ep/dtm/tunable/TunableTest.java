/*
 * Checks the tunable APIs against the native runtime, which is loaded once for the class with two
 * engines given states. Engine settings are kept per engine name and node settings start from
 * defaults. Distribution can be stopped, started and audited for its security configuration, with
 * problems reported through an OutParameter. All tests share the runtime loaded in loadRuntime.
 */
package com.tibco.ep.dtm.tunable;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.Engines;
import com.kabira.platform.OutParameter;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TunableTest
{
    @BeforeAll
    static void loadRuntime() throws Exception
    {
        Engines.loadNativeRuntime();
        // getEngines, getEngineState and getEngineExitCode report these states later; the third
        // argument is read back as the exit code.
        Engines.setState("System::administration", "Running", "");
        Engines.setState("default-engine-for-a", "Stopped", "3");
    }

    @Test
    void engineSettingsAreKeptPerEngine()
    {
        EngineAPI.setTimerParallelism("e1", 4);
        EngineAPI.setTimerParallelism("e2", 9);
        EngineAPI.setMaximumDispatchThreads("e1", 12);
        assertEquals(4, EngineAPI.getTimerParallelism("e1"));
        assertEquals(9, EngineAPI.getTimerParallelism("e2"));
        assertEquals(12, EngineAPI.getMaximumDispatchThreads("e1"));

        // Filter bits: set to 1, add 6 gives 7, remove 2 leaves 5. e2 was never set and reads 0.
        EngineAPI.setTraceDebugFilter("e1", 1);
        EngineAPI.addTraceDebugFilter("e1", 6);
        EngineAPI.removeTraceDebugFilter("e1", 2);
        assertEquals(5, EngineAPI.getTraceDebugFilter("e1"));
        assertEquals(0, EngineAPI.getTraceDebugFilter("e2"));

        // Only the engines given a state in loadRuntime are listed, in that order; e1 and e2 hold
        // settings but are not listed.
        assertArrayEquals(new String[] { "System::administration", "default-engine-for-a" }, EngineAPI.getEngines());
        assertEquals("Stopped", EngineAPI.getEngineState("default-engine-for-a"));
        assertEquals("3", EngineAPI.getEngineExitCode("default-engine-for-a"));
        assertNull(EngineAPI.getEngineName("none"));
    }

    @Test
    void nodeSettingsStartFromTheirDefaults()
    {
        // 60 and 10 are the values expected when nothing in this JVM has set them.
        assertEquals(60, TransactionAPI.getTimeoutSeconds());
        assertEquals(10, EventBusAPI.getNoDestinationTimeoutSeconds());
        FlusherAPI.setFlushIntervalSeconds(7);
        assertEquals(7, FlusherAPI.getFlushIntervalSeconds());
        DistributionAPI.setListenerAddressList(new String[] { "IPv4:localhost:5000", "IPv4:localhost:5001" });
        // The address array is read back as one comma-joined string.
        assertEquals("IPv4:localhost:5000,IPv4:localhost:5001", DistributionAPI.getListenerAddressList());
    }

    @Test
    void distributionStartsStopsAndAuditsSecurity(@TempDir Path folder) throws Exception
    {
        OutParameter<String> problem = new OutParameter<>();
        // Stopping first makes the start below observable whatever state distribution was in.
        DistributionAPI.stopDistribution();
        assertFalse(DistributionAPI.isDistributionRunning());
        DistributionAPI.startDistribution(problem);
        assertTrue(DistributionAPI.isDistributionRunning());
        // A successful start leaves the problem text null.
        assertNull(problem.getValue());

        SecurityConfiguration configuration = new SecurityConfiguration();
        configuration.configurationExists = true;
        configuration.keystore = folder.resolve("missing.jks").toString();
        // With configurationExists set, a keystore path that does not exist is reported through
        // the OutParameter rather than thrown.
        DistributionAPI.auditSecurityConfiguration(configuration, problem);
        assertEquals("Keystore file not found: " + configuration.keystore, problem.getValue());

        configuration.keystore = java.nio.file.Files.createFile(folder.resolve("node.jks")).toString();
        OutParameter<String> none = new OutParameter<>();
        // With the keystore file present, the update reports nothing, which a fresh OutParameter
        // shows as still null.
        DistributionAPI.updateSecurity(configuration, none);
        assertNull(none.getValue());
        assertTrue(DistributionAPI.getSecurityConfigurationExists());
    }
}

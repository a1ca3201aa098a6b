/*
 * Drives the application configuration notifier through the configuration service. Loading a
 * fragment builds data mappers, routers and quorum notifiers, and loading an application that
 * refers to them builds the execution settings and data distribution policies. Deactivating each
 * configuration removes what it built. The engine starts once for the class and the notifier runs
 * its post-configuration initialization. Objects are looked up by name and a mapper name may not
 * be defined twice, so every test deactivates what it loads. file() wraps a body in the name,
 * version, type and configuration header the loader reads.
 */
package com.tibco.ep.dtm.configuration.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.ConfigurationService;
import com.tibco.ep.dtm.configuration.runtime.CustomQuorumNotifier;
import com.tibco.ep.dtm.configuration.runtime.DataMapper;
import com.tibco.ep.dtm.configuration.runtime.Execution;
import com.tibco.ep.dtm.configuration.runtime.Router;
import com.tibco.ep.dtm.ha.HighAvailabilityException;
import com.tibco.ep.dtm.management.TestEngine;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigurationNotifierTest {

    private static final String TYPE = "com.tibco.ep.dtm.configuration.application";
    private static final ComponentNotifier COMPONENT = new ComponentNotifier();

    private static String file(String name, String version, String body) {
        return "name = \"" + name + "\"\nversion = \"" + version + "\"\ntype = \"" + TYPE + "\"\nconfiguration = {\n" + body + "\n}\n";
    }

    /**
     * Mapper m1 hashes com.example.Order by field id and m2 is a custom mapper. The fragment also
     * defines one router and one quorum notifier, and the application below refers to these names.
     */
    private static final String FRAGMENT = file("frag", "1", "FragmentDefinition = {\n"
        + "  dataMappers = {\n"
        + "    m1 = { distributedHashDataMappers = [ { className = com.example.Order, field = id } ] }\n"
        + "    m2 = { customDataMappers = [ { className = com.example.Item, factoryClassName = com.example.F, value = v } ] }\n"
        + "  }\n"
        + "  routers = { r1 = { className = com.example.Router } }\n"
        + "  customQuorumNotifiers = { q1 = { notifierClassName = com.example.Quorum } }\n"
        + "}");

    /**
     * The mapper argument goes into p1's list, so passing an undefined name triggers the reference
     * audit. p0 lists m1 twice and p2 is STATIC.
     */
    private static String application(String version, String mapper) {
        return file("app", version, "ApplicationDefinition = {\n"
            + "  execution = { transaction = { timeoutSeconds = 30 }, nodeTypes = { big = { fragments = [ frag ] } } }\n"
            + "  dataDistributionPolicies = {\n"
            + "    p0 = { type = DYNAMIC, dataMappers = [ m1, m1 ] }\n"
            + "    p1 = { type = DYNAMIC, dataMappers = [ " + mapper + " ], customQuorumNotifiers = [ q1 ],"
            + " dynamicDataDistributionPolicy = { numberOfPartitions = 8 } }\n"
            + "    p2 = { type = STATIC, dataMappers = [ m2 ] }\n"
            + "  }\n"
            + "}");
    }

    @BeforeAll
    static void start() throws Exception {
        TestEngine.start();
        COMPONENT.postConfigurationInitialize();
    }

    @AfterAll
    static void stop() {
        COMPONENT.postConfigurationTerminate();
    }

    @Test
    void activationBuildsTheRuntimeAndDeactivationRemovesIt() throws Exception {
        ConfigurationService.load("frag.conf", FRAGMENT);
        assertEquals("com.example.Order", DataMapper.get("m1").distributedHashDataMappers[0].className);
        assertEquals("com.example.Router", Router.get("r1").className);
        assertEquals("com.example.Quorum", CustomQuorumNotifier.get("q1").notifierClassName);

        // The rejected load names both the missing mapper and the policy that refers to it.
        assertEquals("Mapper 'nope' in policy 'p1' has not been defined",
            assertThrows(ConfigurationException.class, () -> ConfigurationService.load("app.conf", application("1", "nope")))
                .getMessage());

        ConfigurationService.load("app.conf", application("1", "m1"));
        Execution execution = Execution.get();
        assertEquals(30, execution.transaction.timeoutSeconds);
        // Fields left out of the file take defaults: maximumBackoffMilliseconds 10000 and
        // thresholdPercentage 50, and a "default" node type exists alongside "big".
        assertEquals(10000, execution.transaction.maximumBackoffMilliseconds);
        assertEquals(50, execution.nodeTypes.get("big").thresholdPercentage);
        assertTrue(execution.nodeTypes.get("default") != null);
        String dynamic = com.tibco.ep.dtm.ha.DataDistributionPolicy.get("p1").toString();
        // The dynamic policy's text shows m1 resolved to its class and hash field, the quorum
        // notifier class taken from the fragment, numberOfPartitions 8 from the file, and
        // numberOfClones defaulting to 1000.
        assertTrue(dynamic.startsWith("DynamicDataDistributionPolicy [name=p1, mappers={com.example.Order=hash by field id}, "
            + "quorumNotifierClassNames=[com.example.Quorum]"), dynamic);
        assertTrue(dynamic.contains("numberOfPartitions=8, numberOfClones=1000"), dynamic);
        assertTrue(com.tibco.ep.dtm.ha.DataDistributionPolicy.get("p2").toString().contains("foreignAudit=VERIFY_NODE_LIST"));

        // Loading version 2 of app replaces version 1, so the timeout read afterwards is the new
        // 45.
        ConfigurationService.load("app.conf", application("2", "m1").replace("timeoutSeconds = 30", "timeoutSeconds = 45"));
        assertEquals(45, Execution.get().transaction.timeoutSeconds);

        // a new version of the fragment may keep the names of the mappers, routers and quorums
        ConfigurationService.load("frag.conf", FRAGMENT.replace("version = \"1\"", "version = \"2\""));
        assertEquals("com.example.Router", Router.get("r1").className);

        // Deactivation runs in the reverse of load order: the application first, which clears
        // Execution and makes the policy lookup throw, then the fragment, which clears its mappers
        // and routers.
        ConfigurationService.deactivate(TYPE, "app");
        assertNull(Execution.get());
        assertThrows(HighAvailabilityException.class, () -> com.tibco.ep.dtm.ha.DataDistributionPolicy.get("p1"));
        ConfigurationService.deactivate(TYPE, "frag");
        assertNull(DataMapper.get("m1"));
        assertNull(Router.get("r1"));
    }

    @Test
    void auditsRefuseMappersDefinedTwiceOrWithADuplicatedClass() throws Exception {
        // A mapper named shared is active under configuration one, so a second configuration
        // defining that name is refused. A mapper listing com.example.A twice fails its own audit.
        // The finally block removes one so the name is free again.
        ConfigurationService.load("one.conf", file("one", "1", "FragmentDefinition = { dataMappers = { shared = {} } }"));
        try {
            assertEquals("Mapper 'shared' has already been defined", assertThrows(ConfigurationException.class,
                () -> ConfigurationService.load("two.conf", file("two", "1", "FragmentDefinition = { dataMappers = { shared = {} } }")))
                .getMessage());
            assertEquals("Mapper class 'com.example.A' is duplicated in 'distributedHashDataMappers'", assertThrows(
                ConfigurationException.class, () -> ConfigurationService.load("three.conf", file("three", "1",
                    "FragmentDefinition = { dataMappers = { d = { distributedHashDataMappers = [ { className = com.example.A },"
                        + " { className = com.example.A } ] } } }"))).getMessage());
        } finally {
            ConfigurationService.deactivate(TYPE, "one");
        }
    }
}

/*
 * Prepares this JVM as the administration engine in a fixed order. It sets the engine and node
 * name properties, loads the native runtime, starts distribution, and then makes sure a
 * HOCONParser record keyed by this engine's name exists.
 */
package com.tibco.ep.dtm.management;

import com.kabira.platform.Engines;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.OutParameter;
import com.tibco.ep.dtm.configuration.hocon.parser.hoconloader.HOCONParser;
import com.tibco.ep.dtm.tunable.DistributionAPI;

/**
 * Prepares this JVM as an administration engine the way the node start does, without starting
 * the components.
 */
public final class TestEngine {

    private TestEngine() {
    }

    public static void start() throws Exception {
        System.setProperty("com.kabira.platform.engine.name", "System::administration");
        System.setProperty("com.kabira.platform.node.name", "T.dtm");
        Engines.loadNativeRuntime();
        DistributionAPI.startDistribution(new OutParameter<>());
        KeyQuery<HOCONParser> query = new KeyManager<HOCONParser>().createKeyQuery(HOCONParser.class, "ByEngineName");
        KeyFieldValueList engine = new KeyFieldValueList();
        engine.add("engineName", "System::administration");
        query.defineQuery(engine);
        // Looks up the record for System::administration through the ByEngineName key, creating it
        // if absent, and takes a write lock on it.
        query.getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }
}

/*
 * Checks that every schema resource path named by the application and cluster monitor schema
 * providers resolves through the test class loader. The two providers together must name three
 * paths, so a provider that adds or drops a schema changes the expected count.
 */
package com.tibco.ep.dtm.configuration.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.tibco.ep.dtm.configuration.hocon.schema.SchemaInfoProvider;
import com.tibco.ep.streambase.configuration.clustermonitor.ClusterMonitorSchemaInfoProvider;
import org.junit.jupiter.api.Test;

class SchemaInfoProviderTest {

    @Test
    void namesSchemasThatAreOnTheClassPath() {
        SchemaInfoProvider[] providers = { new ApplicationSchemaInfoProvider(), new ClusterMonitorSchemaInfoProvider() };
        int count = 0;
        for (SchemaInfoProvider provider : providers) {
            for (String path : provider.getSchemaResourcePaths()) {
                assertNotNull(getClass().getClassLoader().getResource(path), path);
                count++;
            }
        }
        assertEquals(3, count);
    }
}

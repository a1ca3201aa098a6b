/*
 * Platform component notifier that calls ConfigurationNotifier.getOrCreate after configuration
 * initializes, and deletes that object on terminate only when running in the administration
 * engine.
 */
package com.tibco.ep.dtm.configuration.application;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.component.Notifier;

public class ComponentNotifier extends Notifier {

    @Override
    protected void postConfigurationInitialize() {
        ConfigurationNotifier.getOrCreate();
    }

    @Override
    protected void postConfigurationTerminate() {
        // On other engines the ConfigurationNotifier object is left in place.
        if (isAdministrationEngine()) {
            ManagedObject.delete(ConfigurationNotifier.getOrCreate());
        }
    }

    private boolean isAdministrationEngine() {
        String engineName = System.getProperty("com.kabira.platform.engine.name");
        // Compares the engine name system property with an exact string.
        return engineName.equals("System::administration");
    }
}

package com.tibco.ep.streambase.configuration.clustermonitor;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.component.Notifier;

/**
 * {@code ComponentNotifier} lets us create a specific {@code ConfigurationNotifier} for
 * this module.
 *
 *
 */
public class ComponentNotifier extends Notifier {

    private ConfigurationNotifier configurationNotifier;

    @Override
    protected void postConfigurationInitialize() {
        this.configurationNotifier = new ConfigurationNotifier();
    }

    @Override
    protected void postConfigurationTerminate() {
        // The notifier created after configuration initializes is a managed object, so it is
        // deleted explicitly here when configuration terminates.
        ManagedObject.delete(this.configurationNotifier);
    }
}

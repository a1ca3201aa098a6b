package com.tibco.ep.dtm.administration.snapshot;

import com.kabira.platform.component.Notifier;
import com.kabira.platform.management.Target;

// This class is used to initialise the Snapshot management target
public class ComponentNotifier extends Notifier {

    ComponentNotifier() {
    }

    /**
     * Register the snapshot target.
     */
    public void preConfigurationInitialize() {
        Target.register(SnapshotTarget.class);
    }

    /**
     * Post Configuration teardown function. Unregister the target snapshot.
     */
    public void postConfigurationTerminate() {
        // The name must match the name in SnapshotTarget's @ManagementTarget, or the target
        // registered in preConfigurationInitialize stays registered.
        Target.unregister("snapshot");
    }
}

/*
 * Ties a listener's registration to its lifetime: construction registers it for one configuration
 * type, and deletion unregisters it.
 */
package com.tibco.ep.dtm.configuration.hocon.parser;

import com.kabira.platform.DeleteTrigger;
import com.kabira.platform.switchconfig.ConfigurationListener;
import com.kabira.platform.switchconfig.ConfigurationService;

/**
 * A listener for the configurations of one type: creating one registers it with the
 * configuration service, deleting it unregisters it.
 */
public abstract class Notifier extends ConfigurationListener implements DeleteTrigger {

    protected Notifier(String type) {
        this(type, ActivatedCatchup.NotifyForCurrentActiveVersions);
    }

    protected Notifier(String type, ActivatedCatchup catchup) {
        ConfigurationService.register(type, this, catchup);
    }

    @Override
    public void uponDelete() {
        // Runs when the object is deleted, so a deleted listener gets no further notifications.
        ConfigurationService.unregister(this);
    }
}

package com.tibco.ep.dtm.administration.metrics;

import com.kabira.platform.component.Notifier;
import com.kabira.platform.management.Target;

/**
 * Notifier for the TIBCO Metrics administration
 */
public class MetricsAdminNotifier
        extends Notifier
{


    @Override
    public void preConfigurationInitialize()
    {
        // Register any management target classes.
        Target.register(MetricsTarget.class);
    }

    @Override
    public void postConfigurationTerminate()
    {
        // Unregister the "metrics" target
        Target.unregister(METRICS_TARGET_NAME);
    }

    private static final String METRICS_TARGET_NAME = "metrics";
}

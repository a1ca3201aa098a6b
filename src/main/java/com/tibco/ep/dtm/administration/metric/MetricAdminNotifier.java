/*
 * Registers the metric management target before configuration initializes and unregisters it by
 * its name constant after configuration terminates.
 */
package com.tibco.ep.dtm.administration.metric;

import com.kabira.platform.component.Notifier;
import com.kabira.platform.management.Target;

/**
 * Metric Notifier.
 * 
 */
public class MetricAdminNotifier extends Notifier {

	/**
	 * Constructor.
	 */

	public MetricAdminNotifier() {
	}

	@Override
	public void preConfigurationInitialize() {
		Target.register(MetricTarget.class);
	}


	@Override
	public void postConfigurationTerminate() {
		// Unregistering uses the name from the target's annotation constant, while registering
		// uses the class.
		Target.unregister(MetricTarget.METRIC_TARGET_NAME);
	}

}

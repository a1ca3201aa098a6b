package com.tibco.ep.dtm.dispatch;

import com.kabira.platform.component.Notifier;

/**
 * Extends the functionality of a normal component notifier.
 * 
 * @see {@link #postConfigurationTerminate()}
 */
public class ComponentNotifier extends Notifier
{

	/**
	 * Is called when this component is terminated gracefully. Shuts down the
	 * directed target.
	 */
	@Override
	protected void postConfigurationTerminate()
	{
		// A static call, so the shutdown is not tied to this notifier instance.
		DirectedTarget.shutdown();
	}
}

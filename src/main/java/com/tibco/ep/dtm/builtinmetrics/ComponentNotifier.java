package com.tibco.ep.dtm.builtinmetrics;

import com.kabira.platform.component.Notifier;

/**
 * Binds DTM metric task launching and lifecycle to the component lifecycle.
 */
public final class ComponentNotifier extends Notifier {

  /**
   * Read once at class load; the asserts below check it only when assertions are enabled.
   */
  private static final String ENGINE_NAME = System.getProperty("com.kabira.platform.engine.name");

  private final DtmMetricsTask dtmMetricsTask;

  public ComponentNotifier() {
    this.dtmMetricsTask = DtmMetricsTask.getInstance();
  }

  /**
   * Starts DTM command history stream and converts its reported values to
   * metrics.
   */
  @Override
  protected void postConfigurationInitialize() {
    assert ENGINE_NAME.equals("System::administration") : ENGINE_NAME;
    // Returns at once; the metrics task waits for the node on its own thread.
    this.dtmMetricsTask.start();
  }

  /**
   * Destroys DTM command history stream
   */
  @Override
  protected void preConfigurationTerminate() {
    assert ENGINE_NAME.equals("System::administration") : ENGINE_NAME;
    assert dtmMetricsTask != null;
    this.dtmMetricsTask.stop();
  }
}

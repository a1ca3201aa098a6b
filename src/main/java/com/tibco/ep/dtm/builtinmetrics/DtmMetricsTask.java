/*
 * A singleton that waits for the local node to reach STARTED, then runs the DTM "stream history"
 * command against it and turns each streamed result row into updates of eight registered metrics:
 * three meters and five histograms. Building the singleton builds the command and the progress
 * monitor, and the monitor registers every metric at once. start() spawns a thread that polls the
 * node state each second and then executes the command with the monitor as its callback. stop()
 * interrupts that thread and cancels the command. Each result is read column by column as longs,
 * and an error unregisters all metrics.
 */
package com.tibco.ep.dtm.builtinmetrics;

import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.dtm.management.DtmCommand;
import com.tibco.ep.dtm.management.DtmContext;
import com.tibco.ep.dtm.management.DtmDestination;
import com.tibco.ep.dtm.management.DtmNode;
import com.tibco.ep.dtm.management.DtmResults;
import com.tibco.ep.dtm.management.IDtmProgress;
import com.tibco.ep.dtm.metrics.api.IHistogram;
import com.tibco.ep.dtm.metrics.api.IMeter;
import com.tibco.ep.dtm.metrics.api.IMetric;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.tibco.ep.dtm.builtinmetrics.BuiltinMetricsMessageBundle.AVERAGE_TRANSACTION_LATENCY_RATE_METRIC_DESCRIPTION;
import static com.tibco.ep.dtm.builtinmetrics.BuiltinMetricsMessageBundle.CURRENT_CPU_UTILIZATION_PERCENTAGE_METRIC_DESCRIPTION;
import static com.tibco.ep.dtm.builtinmetrics.BuiltinMetricsMessageBundle.CURRENT_SHARED_MEMORY_UTILIZATION_KILOBYTES_METRIC_DESCRIPTION;
import static com.tibco.ep.dtm.builtinmetrics.BuiltinMetricsMessageBundle.CURRENT_SHARED_MEMORY_UTILIZATION_PERCENTAGE_METRIC_DESCRIPTION;
import static com.tibco.ep.dtm.builtinmetrics.BuiltinMetricsMessageBundle.NODE_TRANSACTIONS_RATE_METRIC_DESCRIPTION;
import static com.tibco.ep.dtm.builtinmetrics.BuiltinMetricsMessageBundle.TRANSACTION_DEADLOCKS_RATE_METRIC_DESCRIPTION;

/**
 * Obtain values of metrics. The `stream history` command returns values of dynamically changing metrics
 * and this tasks parses them and makes accessible as EP metrics.
 */
class DtmMetricsTask {

  private static final Logger LOGGER = LoggerFactory.getLogger(DtmMetricsTask.class);

  /**
   * Created eagerly at class initialization, so all eight metrics are registered on first use of
   * this class, before start() runs. A rejected registration surfaces as an AssertionError from
   * BuiltinMetric.
   */
  private static final DtmMetricsTask instance = new DtmMetricsTask();

  /**
   * Metric names registered with the Registry. The first three are wired as meters and the last
   * five as histograms in DtmMetricsTaskMonitor.
   */
  static final String BUILTIN_NODE_TRANSACTIONS_TOTAL_RATE = "builtin.node.transactions.total.rate";
  static final String BUILTIN_NODE_TRANSACTIONS_LATENCY_AVERAGE_MICROSECONDS = "builtin.node.transactions.latency.average.microseconds";
  static final String BUILTIN_NODE_TRANSACTIONS_DEADLOCKS_RATE = "builtin.node.transactions.deadlocks.rate";
  static final String BUILTIN_CPU_USER_UTILIZATION_PERCENTAGE = "builtin.cpu.user.utilization.percentage";
  static final String BUILTIN_CPU_SYSTEM_UTILIZATION_PERCENTAGE = "builtin.cpu.system.utilization.percentage";
  static final String BUILTIN_CPU_IDLE_UTILIZATION_PERCENTAGE = "builtin.cpu.idle.utilization.percentage";
  static final String BUILTIN_NODE_SHARED_MEMORY_KILOBYTES = "builtin.node.shared.memory.kilobytes";
  static final String BUILTIN_NODE_SHARED_MEMORY_PERCENTAGE = "builtin.node.shared.memory.percentage";

  /**
   * Header names looked up in the stream history results by getColumnValue. Each cell they name
   * must parse as a long.
   */
  private static final String SHARED_MEMORY_TOTAL_COLUMN_NAME = "Shared Memory Total";
  private static final String SHARED_MEMORY_USED_COLUMN_NAME = "Shared Memory Used";
  private static final String TRANSACTION_DEADLOCKS_COLUMN_NAME = "Transaction Deadlocks";
  private static final String CPU_USER_COLUMN_NAME = "CPU % User";
  private static final String CPU_SYSTEM_COLUMN_NAME = "CPU % System";
  private static final String CPU_IDLE_COLUMN_NAME = "CPU % Idle";
  private static final String TRANSACTIONS_COLUMN_NAME = "Transactions";
  private static final String AVERAGE_TRANSACTION_LATENCY_COLUMN_NAME = "Average Transaction Latency (usecs)";

  /**
   * Placed in the first placeholder of the CPU description template, ahead of the node name.
   */
  static final String CPU_SYSTEM = "system";
  static final String CPU_USER = "user";
  static final String CPU_IDLE = "idle";

  private static final String COMMAND_STREAM = "stream";
  private static final String TARGET_HISTORY = "history";


  /**
   * Built once in the constructor; start() executes it and stop() cancels it.
   */
  private final DtmCommand dtmCommand;
  private final String nodeName = System.getProperty("com.kabira.platform.node.name");

  private final DtmMetricsTaskMonitor dtmMetricsTaskMonitor;

  /**
   * Stays null until start() runs, which is why stop() checks it before interrupting.
   */
  private Thread waitThread;

  static DtmMetricsTask getInstance() {
    return instance;
  }


  /**
   * Constructor that initializes the Metrics Task Monitor.
   */
  private DtmMetricsTask() {
    // Find the path containing all the DTM jars
    Path dtmHome = Paths.get(System.getProperty("com.tibco.ep.dtm.product.home"));
    // Create a new DTM context given the product home directory
    DtmContext context = new DtmContext(dtmHome);
    // Create a destination on which to execute DTM commands
    DtmDestination dtmDestination = new DtmDestination(this.nodeName, context);
    // Prepare the stream command to be executed at some later point
    this.dtmCommand = new DtmCommand(COMMAND_STREAM, TARGET_HISTORY, dtmDestination);
    // Constructing the monitor registers every metric, so registration happens here, not in
    // start().
    this.dtmMetricsTaskMonitor = new DtmMetricsTaskMonitor();
  }

  void stop() {
    // Ends a wait for the node that is still polling, so the command is not run after the stop
    if (this.waitThread != null) {
      // If the interrupt arrives during getState() rather than during the sleep, the flag stays
      // set and the next Thread.sleep throws at once.
      this.waitThread.interrupt();
    }
    this.dtmCommand.cancel();
  }

  /**
   * Returns immediately. The polling and the command run on a new thread, and each call replaces
   * waitThread.
   */
  void start() {
    this.waitThread = new Thread(() -> {
      boolean isNodeStarted = false;

      // Find the path containing all the DTM jars
      Path dtmHome = Paths.get(System.getProperty("com.tibco.ep.dtm.product.home"));
      // Create a new DTM context given the product home directory
      DtmContext context = new DtmContext(dtmHome);

      // The sleep comes first, so the earliest state check is about one second after start(). A
      // fresh DtmNode is built on each pass.
      while (!isNodeStarted) {
        try {
          Thread.sleep(1000);
          final DtmNode node = new DtmNode(this.nodeName, context);
          if (node.getState().equals(DtmNode.State.STARTED)) {
            // DTM command execution requires the node to be up and running, waiting for it
            isNodeStarted = true;
          }
        } catch (InterruptedException e) {
          // An interrupt, such as one from stop(), logs a warning and ends the thread without
          // executing the command.
          LOGGER.warn(e.getMessage());
          return;
        }
      }

      // Execute the history stream command asynchronously, so that when it returns back the information,
      // the results can be read back and the metrics can be updated
      this.dtmCommand.execute(null, dtmMetricsTaskMonitor);
    });
    this.waitThread.start();
  }

  /**
   * Progress callback for the stream command. It owns the metric list, registering every metric
   * when constructed and unregistering them on error or cancel.
   */
  private static class DtmMetricsTaskMonitor implements IDtmProgress {

    /**
     * Used only to label log messages.
     */
    private final String name = TARGET_HISTORY + " " + COMMAND_STREAM;

    private final List<BuiltinMetric<? extends IMetric>> metricList;
    /**
     * Same property as the outer nodeName; it fills the node placeholder of each description.
     */
    private final String nodeName = System.getProperty("com.kabira.platform.node.name");

    private DtmMetricsTaskMonitor() {
      this.metricList = new ArrayList<>();

      // Each result marks the raw column value as that many events on the meter.
      this.addMeter(BUILTIN_NODE_TRANSACTIONS_TOTAL_RATE, desc(NODE_TRANSACTIONS_RATE_METRIC_DESCRIPTION),
          dtmResults -> getColumnValue(dtmResults, TRANSACTIONS_COLUMN_NAME));

      this.addMeter(BUILTIN_NODE_TRANSACTIONS_LATENCY_AVERAGE_MICROSECONDS, desc(AVERAGE_TRANSACTION_LATENCY_RATE_METRIC_DESCRIPTION),
          dtmResults -> getColumnValue(dtmResults, AVERAGE_TRANSACTION_LATENCY_COLUMN_NAME));

      this.addMeter(BUILTIN_NODE_TRANSACTIONS_DEADLOCKS_RATE, desc( TRANSACTION_DEADLOCKS_RATE_METRIC_DESCRIPTION),
          dtmResults -> getColumnValue(dtmResults, TRANSACTION_DEADLOCKS_COLUMN_NAME));

      this.addHistogram(BUILTIN_CPU_USER_UTILIZATION_PERCENTAGE, desc(CURRENT_CPU_UTILIZATION_PERCENTAGE_METRIC_DESCRIPTION, CPU_USER),
          dtmResults -> getColumnValue(dtmResults, CPU_USER_COLUMN_NAME));

      this.addHistogram(BUILTIN_CPU_SYSTEM_UTILIZATION_PERCENTAGE, desc(CURRENT_CPU_UTILIZATION_PERCENTAGE_METRIC_DESCRIPTION, CPU_SYSTEM),
          dtmResults -> getColumnValue(dtmResults, CPU_SYSTEM_COLUMN_NAME));

      this.addHistogram(BUILTIN_CPU_IDLE_UTILIZATION_PERCENTAGE, desc(CURRENT_CPU_UTILIZATION_PERCENTAGE_METRIC_DESCRIPTION, CPU_IDLE),
          dtmResults -> getColumnValue(dtmResults, CPU_IDLE_COLUMN_NAME));

      // Integer division by 1024 truncates; for example, a used value of 3,500 records 3.
      this.addHistogram(BUILTIN_NODE_SHARED_MEMORY_KILOBYTES, desc(CURRENT_SHARED_MEMORY_UTILIZATION_KILOBYTES_METRIC_DESCRIPTION),
          dtmResults -> getColumnValue(dtmResults, SHARED_MEMORY_USED_COLUMN_NAME) / 1024);

      // The value is computed as used * 100 / total in long arithmetic. For example, used 300 and
      // total 1,200 give 30000 / 1200 = 25, and used 299 gives 24 after truncation. A total of 0
      // throws ArithmeticException, which the handler's catch does not cover, so it propagates out
      // of results().
      this.addHistogram(BUILTIN_NODE_SHARED_MEMORY_PERCENTAGE,
          desc(CURRENT_SHARED_MEMORY_UTILIZATION_PERCENTAGE_METRIC_DESCRIPTION),
          dtmResults -> (getColumnValue(dtmResults, SHARED_MEMORY_USED_COLUMN_NAME) * 100 / getColumnValue(dtmResults, SHARED_MEMORY_TOTAL_COLUMN_NAME)));
    }

    public void start() {
      LOGGER.debug("Admin command {} started", this.name);
    }

    public void results(DtmResults results) {
      // Checked only when assertions are enabled. Every metric reads row 0 regardless.
      assert results.getResultSet().getRows().size() == 1 : String.format("stream history command results should be always one row, but actually are %s rows", results.getResultSet().getRows().size());
      LOGGER.debug("Admin command {} source= {} results= {} time stamp={}", this.name, results.source(), results.prettyPrint(), Instant.now());
      // Updates run in registration order. Handlers catch IllegalStateException and
      // IllegalArgumentException, so one failing column does not stop the rest.
      this.metricList.forEach(metric -> metric.update(results));
    }

    public void status(String source, String message) {
      LOGGER.debug("Admin command {} source= {} status= {}", this.name, source, message);
    }

    public void error(String source, String message) {
      LOGGER.error("Admin command {} source= {} error={}", this.name, source, message);
      // An error from the command unregisters every metric through cancel().
      this.cancel();
    }

    public void cancel() {
      LOGGER.debug("Admin command {} cancel", this.name);
      // The metrics are unregistered but stay in metricList.
      this.metricList.forEach(BuiltinMetric::unregister);
    }

    public void complete() {
      LOGGER.debug("Admin command {} complete", this.name);
    }

    private long getColumnValue(DtmResults dtmResults, String columnName) {
      // Maps the column name to its header index and reads that cell of the single row. A
      // non-numeric or decimal cell makes Long.parseLong throw NumberFormatException, which is an
      // IllegalArgumentException, so the update handlers catch and log it.
      String value = dtmResults.getResultSet().getRow(0).getColumn(dtmResults.getHeaderColumn(columnName));
      return Long.parseLong(value);
    }

    private String desc(String description) {
      // Fills placeholder {0} with the node name.
      return MessageFormat.format(description, this.nodeName);
    }

    private String desc(String description, String additional) {
      // Fills {0} with the additional text (a CPU category) and {1} with the node name.
      return MessageFormat.format(description, additional, this.nodeName);
    }

    /**
     * Registers a histogram whose update adds the extracted value. Listed exceptions are logged
     * through LoggingHelpers rather than rethrown.
     */
    private void addHistogram(String name, String description, Function<DtmResults, Long> valueGetter) {
      BiConsumer<IHistogram, DtmResults> handler = (histogram, dtmResults) -> {
        try {
          histogram.addValue(valueGetter.apply(dtmResults));
        } catch (IllegalStateException | IllegalArgumentException ex) {
          LoggingHelpers.error(LoggerFactory.getLogger(DtmMetricsTask.class), ex);
        }
      };
      BuiltinMetric<IHistogram> builtinMetric = new BuiltinMetric<>(name, description, IHistogram.builder(), handler);
      this.metricList.add(builtinMetric);
    }

    /**
     * Registers a meter whose update marks the extracted value as events. It uses the same
     * exception handling as addHistogram.
     */
    private void addMeter(String name, String description, Function<DtmResults, Long> valueGetter) {
      BiConsumer<IMeter, DtmResults> handler = (meter, dtmResults) -> {
        try {
          meter.markEvent(valueGetter.apply(dtmResults));
        } catch (IllegalStateException | IllegalArgumentException ex) {
          LoggingHelpers.error(LoggerFactory.getLogger(DtmMetricsTask.class), ex);
        }
      };
      BuiltinMetric<IMeter> builtinMetric = new BuiltinMetric<>(name, description, IMeter.builder(), handler);
      this.metricList.add(builtinMetric);
    }
  }
}

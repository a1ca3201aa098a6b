/*
 * Runs one administration command on its own thread and reports to an IDtmProgress. execute starts
 * the thread, and run sends the command to this node's dispatcher or to the client commands, or
 * fails it when the node can't be reached. The Listener turns each reported row into a result. The
 * cancelled flag and returnCode are shared between the caller's thread and the command thread.
 */
package com.tibco.ep.dtm.management;

import com.kabira.platform.management.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An administration command run asynchronously on a destination, reporting to a progress. On a
 * node it runs through the node's command dispatcher; with no node it runs the client-side
 * commands.
 */
public class DtmCommand {

    /**
     * DtmNode also reads this to check whether the node's administration engine is running.
     */
    static final String ADMINISTRATION_ENGINE = "System::administration";

    private final String command;
    private final String target;
    private final DtmDestination destination;
    private Thread thread;
    private volatile boolean cancelled;
    private int returnCode;

    public DtmCommand(String command, String target, DtmDestination destination) {
        this.command = command;
        this.target = target;
        this.destination = destination;
    }

    /**
     * Starts the command.
     *
     * @param parameters the command's name=value parameters, or null for none
     */
    public synchronized void execute(Map<String, String> parameters, IDtmProgress progress) {
        Map<String, String> values = parameters == null ? Map.of() : parameters;
        String source = destination.getNodeName().orElse("client");
        // Each call starts a new thread and replaces the field, so waitForCompletion and cancel
        // follow only the latest thread.
        thread = new Thread(() -> run(values, progress, source), command + " " + target);
        thread.start();
    }

    private void run(Map<String, String> parameters, IDtmProgress progress, String source) {
        progress.start();
        String failure;
        // If cancel lands before the thread gets here, the command is skipped entirely, and only
        // start and cancel are reported.
        if (cancelled) {
            failure = null;
        } else if (destination.getNodeName().isPresent()) {
            // The only reachable node is the one this JVM runs as, according to the node-name
            // system property. Any other name fails with a message, not an exception. A null
            // result counts as success.
            failure = destination.getNodeName().get().equals(System.getProperty("com.kabira.platform.node.name"))
                    ? Target.execute(command, target, parameters, new Listener(progress, source))
                    : "Node " + destination.getNodeName().get() + " cannot be reached";
        } else {
            failure = ClientCommands.execute(command, target, parameters, new Listener(progress, source));
        }
        // Cancel is checked again after the work and wins over both failure and success, so a
        // cancelled command leaves returnCode at 0.
        if (cancelled) {
            progress.cancel();
        } else if (failure != null) {
            returnCode = 1;
            progress.error(source, failure);
        } else {
            progress.complete();
        }
    }

    /**
     * @return 0 when the command completed
     */
    public int waitForCompletion() {
        Thread running;
        synchronized (this) {
            running = thread;
        }
        boolean interrupted = false;
        // Interrupts are swallowed so the join is retried until the thread ends, and the interrupt
        // flag is restored afterwards for the caller. A command that was never started returns 0
        // at once.
        while (running != null && running.isAlive()) {
            try {
                running.join();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return returnCode;
    }

    /**
     * Stops the command, which reports cancel before this returns.
     */
    public void cancel() {
        synchronized (this) {
            cancelled = true;
            // Here the command has not started, or cancel was called from inside the command,
            // where joining the current thread would never end. Only the flag is set.
            if (thread == null || thread == Thread.currentThread()) {
                return;
            }
            thread.interrupt();
        }
        waitForCompletion();
    }

    /**
     * Hands what a target reports to the progress: each row as one result.
     */
    private static final class Listener implements Target.Listener {

        private final IDtmProgress progress;
        private final String source;
        /**
         * Empty until columns is called, so a row reported before any columns gets no headers.
         * DtmResults copies the list, so later columns calls leave earlier results unchanged.
         */
        private List<String> headers = new ArrayList<>();

        Listener(IDtmProgress progress, String source) {
            this.progress = progress;
            this.source = source;
        }

        @Override
        public void columns(List<String> names) {
            headers = names;
        }

        @Override
        public void row(List<String> values) {
            progress.results(new DtmResults(source, headers, List.of(new DtmRow(values))));
        }

        @Override
        public void status(String message) {
            progress.status(source, message);
        }
    }
}

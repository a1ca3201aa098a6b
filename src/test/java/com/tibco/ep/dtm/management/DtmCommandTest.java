/*
 * Runs a management command through DtmCommand against a target registered in this JVM and records
 * each progress callback in order. The node name property makes T.dtm the node the destination
 * names, so that command reaches GreetingTarget, while a destination on Other.dtm fails as
 * unreachable. GreetingTarget yields a two-row result or a failure, and Progress turns each
 * callback into a string so the test can compare the whole sequence as one list.
 */
package com.tibco.ep.dtm.management;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.kabira.platform.management.Command;
import com.kabira.platform.management.ManagementTarget;
import com.kabira.platform.management.Parameter;
import com.kabira.platform.management.Target;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class DtmCommandTest {

    @ManagementTarget(name = "greeting", description = "test target")
    public static class GreetingTarget extends Target {
        @Command(description = "greet")
        public void say(@Parameter(name = "who", description = "who", required = true) String who) {
            // An empty "who" reports failure and returns before any columns or rows are set, so
            // only an error reaches the progress listener.
            if (who.isEmpty()) {
                commandFailed("nobody to greet");
                return;
            }
            setColumns(List.of("Greeting", "Who"), null);
            addRow(new String[] { "hello", who });
            addRow(new String[] { "bye", who });
            status("greeted " + who);
            commandComplete();
        }
    }

    static class Progress implements IDtmProgress {
        final List<String> events = new ArrayList<>();

        @Override
        public void start() {
            events.add("start");
        }

        @Override
        public void results(DtmResults results) {
            // Only row 0 is read, yet the expected list holds both rows, so each row arrives in
            // its own results call. The first column is looked up by header name and the second by
            // index.
            events.add(results.getResultSet().getRow(0).getColumn(results.getHeaderColumn("Greeting")) + " "
                + results.getResultSet().getRow(0).getColumn(1));
        }

        @Override
        public void status(String source, String message) {
            events.add(source + ": " + message);
        }

        @Override
        public void error(String source, String message) {
            events.add("error " + message);
        }

        @Override
        public void complete() {
            events.add("complete");
        }

        @Override
        public void cancel() {
            events.add("cancel");
        }
    }

    @Test
    void runsACommandOnThisNode() {
        System.setProperty("com.kabira.platform.node.name", "T.dtm");
        Target.register(GreetingTarget.class);
        DtmDestination destination = new DtmDestination("T.dtm", new DtmContext(Paths.get(".")));

        Progress progress = new Progress();
        DtmCommand command = new DtmCommand("say", "greeting", destination);
        command.execute(Map.of("who", "world"), progress);
        // waitForCompletion returns 0 here, and 1 for both the command failure and the unreachable
        // node below.
        assertEquals(0, command.waitForCompletion());
        assertEquals(List.of("start", "hello world", "bye world", "T.dtm: greeted world", "complete"), progress.events);

        progress = new Progress();
        command = new DtmCommand("say", "greeting", destination);
        command.execute(Map.of("who", ""), progress);
        assertEquals(1, command.waitForCompletion());
        assertEquals(List.of("start", "error nobody to greet"), progress.events);

        progress = new Progress();
        command = new DtmCommand("say", "greeting", new DtmDestination("Other.dtm", new DtmContext(Paths.get("."))));
        // Null parameters still yield just the unreachable-node error after start.
        command.execute(null, progress);
        assertEquals(1, command.waitForCompletion());
        assertEquals(List.of("start", "error Node Other.dtm cannot be reached"), progress.events);
        // Removes the target so it is not left registered for later tests in this JVM.
        Target.unregister("greeting");
    }
}

/*
 * Progress listener for one management command, named at construction. The caller calls start to
 * clear state, after which results, status and error callbacks append text to the public results
 * buffer. For load configuration and display configuration, results also fills the public type,
 * name and version fields from the returned table.
 */
package com.tibco.ep.dtm.configuration.application;

import com.tibco.ep.dtm.management.DtmResults;
import com.tibco.ep.dtm.management.DtmRow;
import com.tibco.ep.dtm.management.IDtmProgress;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefreshNodeProgress implements IDtmProgress {
    static final Logger logger = LoggerFactory.getLogger(RefreshNodeProgress.class);

    final String command;

    public String type, name, version;

    RefreshNodeProgress(String command) {
        this.command = command;
    }

    public StringBuffer results = new StringBuffer();

    /**
     * Resets type, name, version and the buffer, so one instance can be reused across runs.
     */
    public void start() {
        type = null;
        name = null;
        version = null;
        results.setLength(0);
    }

    public void results(DtmResults results) {
        // Command strings are matched exactly; any other command only gets its output appended.
        if (command.equals("load configuration")) {
            List<String> headers = results.getHeaders().getColumns();
            List<DtmRow> rows = results.getResultSet().getRows();

            // The asserts run only with assertions enabled; otherwise a short row throws from
            // columns.get.
            assert (headers.size() == 4) : "unexpected number of headers in:\n" + results.prettyPrint();
            assert (headers.get(1).equals("type")) : "type column not found in:\n" + results.prettyPrint();
            assert (headers.get(2).equals("name")) : "name column not found in:\n" + results.prettyPrint();
            assert (headers.get(3).equals("version")) : "version column not found in:\n" + results.prettyPrint();

            assert (rows.size() == 1) : "unexpected number of rows in:\n" + results.prettyPrint();
            DtmRow row = rows.get(0);
            List<String> columns = row.getColumns();

            assert (columns.size() == 4) : "unexpected number of data column rows in:\n" + results.prettyPrint();
            // Columns 1 to 3 of the single row, for example [x, app, demo, 1.0], give type app,
            // name demo and version 1.0.
            type = columns.get(1);
            name = columns.get(2);
            version = columns.get(3);
        } else if (command.equals("display configuration")) {
            List<DtmRow> rows = results.getResultSet().getRows();

            // Later matching rows overwrite earlier ones, so the last Active row wins; with no
            // match the fields keep their earlier values, null right after start.
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getColumns().size() >= 4 && rows.get(i).getColumn(4).equals("Active")) {
                    type = rows.get(i).getColumn(1);
                    name = rows.get(i).getColumn(2);
                    version = rows.get(i).getColumn(3);
                }
            }
        }

        logger.trace("[" + command + "] results: " + results.prettyPrint());
        // Uses this.results because the parameter has the same name as the field.
        this.results.append(results.prettyPrint());
    }

    public void cancel() {
        logger.trace("[" + command + "] cancel:");
    }

    public void complete() {
        logger.trace("[" + command + "] complete:");
    }

    public void status(String source, String message) {
        logger.trace("[" + command + "] status: " + source + " " + message);
        // Export output drops lines containing TRACE: and ends each kept line with a newline;
        // other commands append messages with no separator.
        if (command.equals("export configuration")) {
            if (message.contains("TRACE:") == false)
                results.append(message).append("\n");
        } else {
            results.append(message);
        }
    }

    public void error(String source, String message) {
        logger.trace("[" + command + "] error: " + source + " " + message);
        results.append(message);
    }

}

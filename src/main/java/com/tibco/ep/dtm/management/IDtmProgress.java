/*
 * Callbacks for a running command. DtmCommand calls start, then results and status as they are
 * reported, then one of error, complete or cancel.
 */
package com.tibco.ep.dtm.management;

/**
 * Receives what a running administration command reports.
 */
public interface IDtmProgress {

    void start();

    /**
     * One result; a streaming command reports one a row.
     */
    void results(DtmResults results);

    void status(String source, String message);

    void error(String source, String message);

    void complete();

    void cancel();
}

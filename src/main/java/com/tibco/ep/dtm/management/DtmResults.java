/*
 * Packages one administration result: the source label, the header names copied into a DtmRow, and
 * the rows copied into an unmodifiable ResultSet.
 */
package com.tibco.ep.dtm.management;

import java.util.List;

/**
 * A result of an administration command: its headers and rows, and where it came from.
 */
public class DtmResults {

    private final String source;
    private final DtmRow headers;
    private final ResultSet resultSet;

    DtmResults(String source, List<String> headers, List<DtmRow> rows) {
        this.source = source;
        this.headers = new DtmRow(headers);
        this.resultSet = new ResultSet(rows);
    }

    public String source() {
        return source;
    }

    public DtmRow getHeaders() {
        return headers;
    }

    /**
     * @return the index of the named column, or -1
     */
    public int getHeaderColumn(String name) {
        // indexOf returns the first match, so when header names repeat, the later columns are
        // never found.
        return headers.getColumns().indexOf(name);
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    /**
     * @return the headers and rows, one line each, with the columns separated by " | "
     */
    public String prettyPrint() {
        // For headers [a, b] and one row [1, 2] this yields the line a | b, a newline, 1 | 2 and a
        // newline. With no rows it yields only the header line.
        StringBuilder text = new StringBuilder(String.join(" | ", headers.getColumns())).append('\n');
        for (DtmRow row : resultSet.getRows()) {
            text.append(String.join(" | ", row.getColumns())).append('\n');
        }
        return text.toString();
    }

    /**
     * The rows of a result.
     */
    public static class ResultSet {

        private final List<DtmRow> rows;

        ResultSet(List<DtmRow> rows) {
            // List.copyOf gives an unmodifiable copy and throws NullPointerException on a null
            // list or a null element.
            this.rows = List.copyOf(rows);
        }

        public List<DtmRow> getRows() {
            return rows;
        }

        public DtmRow getRow(int index) {
            return rows.get(index);
        }
    }
}

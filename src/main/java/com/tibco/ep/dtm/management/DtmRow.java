/*
 * Holds one row's column values as strings.
 */
package com.tibco.ep.dtm.management;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One row of a result, its columns counted from 0.
 */
public class DtmRow {

    private final List<String> columns;

    DtmRow(List<String> columns) {
        // The list is copied before it is wrapped, so later changes to the caller's list never
        // show through.
        this.columns = Collections.unmodifiableList(new ArrayList<>(columns));
    }

    public List<String> getColumns() {
        return columns;
    }

    public String getColumn(int index) {
        return columns.get(index);
    }
}

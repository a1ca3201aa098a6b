/*
 * Collects problems from a validation in order, and the result types extend it. add refuses null,
 * addAll appends another list's problems, and the counting methods scan the list on each call.
 * problemsText gives subclasses a shared layout of one header line followed by one problem per
 * line.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The problems found by a validation, errors and warnings, in the order they were found.
 */
public class ValidationProblemList implements Iterable<ValidationProblem> {

    private final List<ValidationProblem> problems = new ArrayList<>();

    public ValidationProblemList() {
    }

    void add(ValidationProblem problem) {
        // A null problem throws IllegalArgumentException, so the list never holds null.
        problems.add(BasicUtils.assertNotNull("problem", problem));
    }

    void addAll(ValidationProblemList other) {
        problems.addAll(other.problems);
    }

    public int size() {
        return problems.size();
    }

    public boolean isEmpty() {
        return problems.isEmpty();
    }

    public int getErrorCount() {
        // Recounts on every call; problems of any other severity are counted as warnings in the
        // headers.
        return (int) problems.stream().filter(p -> p.getSeverityLevel() == ValidationProblem.SeverityLevel.Error).count();
    }

    public boolean hasErrors() {
        return getErrorCount() > 0;
    }

    @Override
    public Iterator<ValidationProblem> iterator() {
        // The wrapper makes the iterator's remove throw UnsupportedOperationException, so callers
        // cannot change the list.
        return Collections.unmodifiableList(problems).iterator();
    }

    /**
     * @return an exception whose message lists the problems
     */
    public ValidationException toException() {
        return new ValidationException(toString());
    }

    /**
     * @return the header, then one problem a line
     */
    String problemsText(String header) {
        if (problems.isEmpty()) {
            // On an empty list the header is ignored and a fixed text is returned instead.
            return SchemaMessageBundle.VALIDATION_PROBLEM_LIST_EMPTY;
        }
        StringBuilder text = new StringBuilder(header);
        for (ValidationProblem problem : problems) {
            text.append(System.lineSeparator()).append(problem);
        }
        return text.toString();
    }

    @Override
    public String toString() {
        // The header gets the error count and the rest: 3 problems with 1 error format as 1 and 2.
        return problemsText(MessageFormat.format(SchemaMessageBundle.VALIDATION_PROBLEM_LIST_HEADER, getErrorCount(),
                size() - getErrorCount()));
    }
}

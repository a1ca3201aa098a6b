/*
 * Parses name=value texts into an ordered map and passes them to Target.execute with itself as
 * listener. It then keeps the columns, rows and status lines the command reports. Whatever execute
 * returns is stored as failure, so callers inspect both the collected output and that field.
 */
package com.tibco.ep.dtm.management;

import com.kabira.platform.management.Target;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs an administration command as the node's console does, and keeps what it reports.
 */
public class TestCommand implements Target.Listener {

    public final List<String> columns = new ArrayList<>();
    public final List<List<String>> rows = new ArrayList<>();
    public final List<String> statuses = new ArrayList<>();
    public String failure;

    /**
     * @param parameters name=value texts
     */
    public static TestCommand run(String command, String target, String... parameters) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String parameter : parameters) {
            // Splits at the first '='. A text with no '=' gives -1, and substring then throws. A
            // repeated name keeps its first position but takes the last value.
            int equals = parameter.indexOf('=');
            values.put(parameter.substring(0, equals), parameter.substring(equals + 1));
        }
        TestCommand result = new TestCommand();
        result.failure = Target.execute(command, target, values, result);
        return result;
    }

    @Override
    public void columns(List<String> names) {
        columns.addAll(names);
    }

    @Override
    public void row(List<String> values) {
        rows.add(values);
    }

    @Override
    public void status(String message) {
        statuses.add(message);
    }
}

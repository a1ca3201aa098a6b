// Stand-in for the runtime's list of key field values.
package com.kabira.platform;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyFieldValueList
{
    final Map<String, Object> values = new LinkedHashMap<>();

    public void add(String fieldName, Object value)
    {
        values.put(fieldName, value);
    }
}

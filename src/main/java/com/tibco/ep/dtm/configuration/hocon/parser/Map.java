/*
 * Wraps a LinkedHashMap so that configuration map keys keep the order they were put in.
 * HOCONParser fills these maps in file order and writes them back in that order.
 */
package com.tibco.ep.dtm.configuration.hocon.parser;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A configuration map: values by key, the keys in insertion order.
 *
 * @param <T> the values
 */
public class Map<T> {

    private final LinkedHashMap<String, T> entries = new LinkedHashMap<>();

    public T get(String key) {
        return entries.get(key);
    }

    public void put(String key, T value) {
        // Putting an existing key replaces its value but keeps its original position.
        entries.put(key, value);
    }

    public void delete(String key) {
        entries.remove(key);
    }

    public int size() {
        return entries.size();
    }

    public Set<String> keySet() {
        return entries.keySet();
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}

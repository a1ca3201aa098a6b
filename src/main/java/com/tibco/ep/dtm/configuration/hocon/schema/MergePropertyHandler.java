/*
 * Builds one schema out of the merge list. Each member's reference is resolved through
 * SchemaLoader, the members are layered into one object, and their required lists are joined.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the merge keyword: its schemas, each with its reference resolved, become one schema, whose
 * properties and required names are those of them all. Unlike allOf, a value is then checked once,
 * against the whole, so that additionalProperties applies to the merged properties.
 */
class MergePropertyHandler {

    private final SchemaLoader schemaLoader;

    MergePropertyHandler(SchemaLoader schemaLoader) {
        this.schemaLoader = schemaLoader;
    }

    /**
     * @return the merged schema, or null when there is nothing to merge
     */
    Schema handleProperty(Schema schema, ValidationProblemList problems) {
        ConfigValue value = schema.asConfigObject().get(Schema.Property.MERGE.toString());
        ValueDescriptor<List<ConfigObject>> list;
        // A value that is not a list of objects, or an empty list, gives null, and nothing is
        // merged.
        if (value == null || (list = ValueDescriptorFactory.asConfigObjectList(Schema.Property.MERGE.toString(), value)) == null
                || list.getValue().isEmpty()) {
            return null;
        }
        ConfigObject merged = null;
        Set<Object> required = new LinkedHashSet<>();
        int index = 0;
        for (ConfigObject member : list.getValue()) {
            // Each member is named merge[i] under the parent, so problems found while resolving
            // point at its position.
            Schema resolved = schemaLoader.resolveReference(new Schema(member, schema, "merge[" + index++ + "]"), problems,
                    new ArrayList<>());
            ConfigObject part = resolved.asConfigObject();
            ConfigValue partRequired = part.get(Schema.Property.REQUIRED.toString());
            // withFallback keeps only the first member's required list, so all lists are gathered
            // separately. ["a"] and ["b","a"] give ["a","b"], with duplicates dropped and first
            // order kept.
            if (partRequired instanceof ConfigList) {
                required.addAll(((ConfigList) partRequired).unwrapped());
            }
            // Earlier members win where keys conflict, and nested objects such as properties merge
            // key by key. So {a} and {a,b} give a from the first member and b from the second.
            merged = merged == null ? part : merged.withFallback(part);
        }
        if (!required.isEmpty()) {
            merged = merged.withValue(Schema.Property.REQUIRED.toString(), ConfigValueFactory.fromIterable(required));
        }
        // The merged schema takes the origin of the schema holding merge, so problems point there.
        return new Schema(merged.withOrigin(schema.asConfigObject().origin()), schema, Schema.Property.MERGE.toString());
    }
}

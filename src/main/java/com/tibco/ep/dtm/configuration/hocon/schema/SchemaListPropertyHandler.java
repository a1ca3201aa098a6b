/*
 * Subclasses fix one keyword through the constructor, and handleProperty turns that keyword's list
 * of objects into child Schema instances. Each child keeps the parent schema and a path of its
 * own.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a keyword whose value is a list of schemas.
 */
abstract class SchemaListPropertyHandler {

    private final Schema.Property property;

    SchemaListPropertyHandler(Schema.Property property) {
        this.property = property;
    }

    /**
     * @return the schemas of the keyword, empty when the schema has none
     */
    List<Schema> handleProperty(Schema schema) {
        List<Schema> schemas = new ArrayList<>();
        // The keyword is looked up by the property's toString form, so that form must match the
        // key as it is written in the schema document.
        ConfigValue value = schema.asConfigObject().get(property.toString());
        ValueDescriptor<List<ConfigObject>> list;
        // A missing keyword, or a value that is not a list of objects (asConfigObjectList yields
        // null), leaves the result empty rather than failing.
        if (value != null && (list = ValueDescriptorFactory.asConfigObjectList(property.toString(), value)) != null) {
            int index = 0;
            for (ConfigObject member : list.getValue()) {
                // The post-increment numbers members from zero, so for a keyword named k the
                // members get the paths k[0], k[1] and so on.
                schemas.add(new Schema(member, schema, property + "[" + index++ + "]"));
            }
        }
        return schemas;
    }
}

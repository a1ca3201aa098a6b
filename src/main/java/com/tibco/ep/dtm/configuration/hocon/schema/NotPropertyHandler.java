/*
 * Extracts the schema under the not keyword, for a validator to check that a value fails it.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.typesafe.config.ConfigValue;

/**
 * Reads the not keyword's schema.
 */
class NotPropertyHandler {

    /**
     * @return the schema a value must not match, or null when there is none
     */
    Schema handleProperty(Schema schema) {
        ConfigValue value = schema.asConfigObject().get(Schema.Property.NOT.toString());
        ValueDescriptor<com.typesafe.config.ConfigObject> object;
        // A not value that is not an object is ignored rather than reported.
        if (value == null || (object = ValueDescriptorFactory.asConfigObject(Schema.Property.NOT.toString(), value)) == null) {
            return null;
        }
        return new Schema(object.getValue(), schema, Schema.Property.NOT.toString());
    }
}

/*
 * Ties the shared schema-list reading to the anyOf keyword.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

/**
 * Reads the anyOf keyword's schemas.
 */
class AnyOfPropertyHandler extends SchemaListPropertyHandler {

    AnyOfPropertyHandler() {
        super(Schema.Property.ANY_OF);
    }
}

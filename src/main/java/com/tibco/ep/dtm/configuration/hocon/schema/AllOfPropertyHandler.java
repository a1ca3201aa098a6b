/*
 * Ties the shared schema-list reading to the allOf keyword.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

/**
 * Reads the allOf keyword's schemas.
 */
class AllOfPropertyHandler extends SchemaListPropertyHandler {

    AllOfPropertyHandler() {
        super(Schema.Property.ALL_OF);
    }
}

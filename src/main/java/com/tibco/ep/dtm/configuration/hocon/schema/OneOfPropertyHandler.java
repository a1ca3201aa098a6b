/*
 * Ties the shared list-of-schemas reading to the ONE_OF property; all reading logic lives in
 * SchemaListPropertyHandler.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

/**
 * Reads the oneOf keyword's schemas.
 */
class OneOfPropertyHandler extends SchemaListPropertyHandler {

    OneOfPropertyHandler() {
        super(Schema.Property.ONE_OF);
    }
}

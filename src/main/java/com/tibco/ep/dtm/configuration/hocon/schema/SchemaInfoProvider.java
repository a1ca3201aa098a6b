package com.tibco.ep.dtm.configuration.hocon.schema;

import java.util.Set;

/**
 * Names the schemas that describe a family of configuration types.
 */
public interface SchemaInfoProvider {

    /**
     * @return the class path resource paths of the schemas
     */
    Set<String> getSchemaResourcePaths();
}

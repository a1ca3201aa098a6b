package com.tibco.ep.dtm.configuration.application;

import com.tibco.ep.dtm.configuration.hocon.schema.SchemaInfoProvider;

import java.util.HashSet;
import java.util.Set;

/**
 * This provider is responsible for identifying the resource files for schemas that describe all a
 * runtime data fabric's configurations.
 */
public class ApplicationSchemaInfoProvider implements SchemaInfoProvider {

    /**
     * Classpath resource paths of the schemas for ApplicationDefinition and FragmentDefinition; a
     * new set is built on every call.
     */
    public Set<String> getSchemaResourcePaths() {
        Set<String> paths = new HashSet<String>();
        paths.add("com/tibco/ep/dtm/configuration/application/ApplicationDefinition.schema");
        paths.add("com/tibco/ep/dtm/configuration/application/FragmentDefinition.schema");
        return paths;
    }

}

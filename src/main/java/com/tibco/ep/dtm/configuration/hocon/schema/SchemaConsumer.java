package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.logging.InternalErrorException;

/**
 * Base class for users of schemas, holding the SchemaLoader used to load
 * classes and schemas.
 */
public abstract class SchemaConsumer {

    /**
     * These are the keys of the configuration envelope: the type name and the configuration body.
     */
    static final String ENVELOPE_CONFIGURATION_KEY = "configuration";

    static final String ENVELOPE_TYPE_KEY = "type";

    /**
     * The suffix of schema resources.
     */
    private static final String SCHEMA_SUFFIX = ".schema";

    private final SchemaLoader schemaLoader;

    /**
     * Constructor
     */
    public SchemaConsumer() {
        this(new SchemaLoader());
    }

    /**
     * Construct a SchemaConsumer, using classLoader to load classes and
     * schemas.
     * 
     * @param classLoader
     *            the classLoader to use for loading classes and schemas.
     */
    public SchemaConsumer(ClassLoader classLoader) {
        this(new SchemaLoader(classLoader));
    }

    SchemaConsumer(SchemaLoader schemaLoader) {
        // A null loader is rejected here, so getSchemaLoader and getClassLoader can rely on it.
        BasicUtils.assertNotNull("schemaLoader", schemaLoader);
        this.schemaLoader = schemaLoader;
    }

    /**
     * @return the ClassLoader that is being used by this instance
     */
    public ClassLoader getClassLoader() {
        return this.schemaLoader.getClassLoader();
    }

    SchemaLoader getSchemaLoader() {
        return this.schemaLoader;
    }

    protected String makeClassSchema(String pkgName, String className) {
        // Dots in the package become slashes, and the leading slash makes it an absolute resource
        // path. For example, "a.b" and "Foo" give "/a/b/Foo.schema".
        return "/" + pkgName.replace('.', '/') + '/' + className + SCHEMA_SUFFIX;
    }


    protected ValueDescriptor<SchemaReference>
            getSchemaDesc(String pkgName, ValueDescriptor<String> classNameDesc) {
        SchemaReference classSchemaReference;
        try {
            classSchemaReference = new SchemaReference(
                    makeClassSchema(pkgName, classNameDesc.getValue()));
        } catch (ValidationException e) {
            // A path built from a package and class name is expected to be valid, so failure is
            // treated as internal.
            throw new InternalErrorException( // not user-visible
                    SchemaMessageBundle.SCHEMA_REFERENCE_INVALID, e); // not
                                                                      // user-visible
        }
        // The reference keeps the origin of the class name value, so later problems point at the
        // configuration that named the class.
        return ValueDescriptorFactory.asSchemaReference(null,
                classSchemaReference, classNameDesc.getOrigin());
    }
}

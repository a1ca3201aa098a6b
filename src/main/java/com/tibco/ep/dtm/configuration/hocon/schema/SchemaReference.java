package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.logging.InternalErrorException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A schema reference specifies the location of a ConfigObject containing a JSON schema.
 *
 */
public class SchemaReference {
    /**
     * All three are assigned in the static block. A failure there throws an unchecked
     * InternalErrorException, which Java reports as ExceptionInInitializerError, and the class
     * cannot be used afterwards.
     */
    public final static SchemaReference EMPTY_SCHEMA_REFERENCE;
    public final static SchemaReference ENVELOPE_SCHEMA_REFERENCE;
    public final static SchemaReference META_SCHEMA_REFERENCE;

    private final static String ENVELOPE_SCHEMA_RESOURCE_NAME =
            "/com/tibco/ep/dtm/configuration/hocon/schema/ConfigurationServiceEnvelope.schema";
    private final static String META_SCHEMA_RESOURCE_NAME =
            "/com/tibco/ep/dtm/configuration/hocon/schema/MetaSchema.schema";
    /**
     * Any reference with a scheme is rejected, so the constructor maps this exact string to the
     * bundled resource. The same URL without the trailing '#' would still be rejected.
     */
    private final static String META_SCHEMA_URL = "http://json-schema.org/draft-04/schema#";

    static {
        try {
            EMPTY_SCHEMA_REFERENCE = new SchemaReference("");
            ENVELOPE_SCHEMA_REFERENCE = new SchemaReference(ENVELOPE_SCHEMA_RESOURCE_NAME);
            META_SCHEMA_REFERENCE = new SchemaReference(META_SCHEMA_RESOURCE_NAME);
        } catch (ValidationException e) {
            throw new InternalErrorException(SchemaMessageBundle.SCHEMA_REFERENCE_INTERNAL_INIT_ERROR, e);
        }
    }

    private final URI schemaLocation;

    public SchemaReference(String refStr) throws ValidationException {
        BasicUtils.assertNotNull("refStr", refStr);
        if (refStr.equals(META_SCHEMA_URL)) {
            refStr = META_SCHEMA_RESOURCE_NAME;
        }

        try {
            // normalize() drops "." and ".." segments, so "/a/./b.schema" and "/a/b.schema" are
            // equal for equals and hashCode.
            schemaLocation = new URI(refStr).normalize();
        } catch (URISyntaxException e) {
            throw new ValidationException(MessageFormat.format(SchemaMessageBundle.SCHEMA_REFERENCE_INVALID, refStr));
        }
        if (schemaLocation.getScheme() != null) {
            throw new ValidationException(
                    MessageFormat.format(SchemaMessageBundle.SCHEMA_REFERENCE_UNSUPPORTED_SCHEME,
                            schemaLocation.getScheme()));
        }
    }

    /**
     * Resolves ref against this location using URI rules. From "/a/b.schema", "c.schema#/x" gives
     * "/a/c.schema#/x" and "#/x" gives "/a/b.schema#/x".
     */
    SchemaReference resolve(SchemaReference ref) {
        // There's a very special case where the ref is "#", which we take to mean the root of the
        // current schema
        if (ref.toString().equals("#")) {
            // A plain "#" would otherwise resolve to "/a/b.schema#". That has an empty fragment
            // and does not equal the fragment-less root reference.
            return getRootSchemaReference();
        }

        try {
            return new SchemaReference(schemaLocation.resolve(ref.schemaLocation).toString());
        } catch (Exception cantHappen) {
            throw new InternalErrorException(
                    MessageFormat.format(SchemaMessageBundle.SCHEMA_REFERENCE_INTERNAL_RESOLVE_ERROR, ref),
                    cantHappen);
        }
    }

    public URI getSchemaLocation() {
        return schemaLocation;
    }

    /**
     * Splits the decoded fragment into JSON pointer elements. "/definitions/a~1b" gives
     * ["definitions", "a/b"]. A missing or empty fragment, or "/", gives an empty list, meaning
     * the root.
     */
    List<String> toPointerElementList() {
        List<String> pointer = new ArrayList<>();
        String pointerString;
        if (schemaLocation.getFragment() == null || schemaLocation.getFragment().isEmpty()) {
            // JSON pointer "/" which is the root object
            pointerString = "/";
        } else {
            pointerString = schemaLocation.getFragment();
        }
        // N.B. per JSON pointer specification, a leading '/' separates the root pointer value from
        // the next element, e.g. "/one/two" is two elements where the first element is an empty string
        // followed by "one" followed by "two" and a trailing '/' separates a (presumably empty) value
        // from the preceding element, e.g. "/" is explicitly an empty string pointer -- this is a bit
        // of wart in the specification, but it makes a certain amount of sense to special-case the
        // initial and trailing '/' separators
        int len = pointerString.length();
        StringBuilder sb = new StringBuilder();
        boolean inElement = false;
        for (int i = 0; i < len; i++) {
            char c = pointerString.charAt(i);
            if (c == '/') {
                if (i > 0 && i < len - 1) {
                    // "~1" must be replaced before "~0", so that "~01" becomes "~1" and not "/".
                    pointer.add(sb.toString().replace("~1", "/").replace("~0", "~"));
                    sb.setLength(0);
                }
            } else {
                // per JSON pointer spec, '%' is always interpreted as a URI escape sequence
                // introducer and two following hex codes are interpreted as the value (but this
                // is being done for us by the URI class)
                sb.append(c);
                inElement = true;
            }
        }
        if (inElement) {
            pointer.add(sb.toString().replace("~1", "/").replace("~0", "~"));
        }

        return pointer;
    }

    /**
     * Drops the fragment and keeps the rest: "/a/b.schema#/x" becomes "/a/b.schema".
     */
    public SchemaReference getRootSchemaReference() {
        try {
            return new SchemaReference(
                    new URI(schemaLocation.getScheme(), schemaLocation.getSchemeSpecificPart(), null).toString());
        } catch (Exception cantHappen) {
            throw new InternalErrorException(
                    MessageFormat.format(SchemaMessageBundle.SCHEMA_REFERENCE_INTERNAL_ROOT_REF_ERROR,
                            schemaLocation.getPath()),
                    cantHappen);
        }
    }

    /**
     * Returns null when the resource or URL cannot be opened. The caller owns the returned reader
     * and must close it. A null classLoader falls back to the thread's context class loader.
     */
    Reader getReaderForLocation(ClassLoader classLoader) {
        if (schemaLocation.getScheme() == null) {
            if (classLoader == null) {
                // Default to the thread's context class loader
                classLoader = Thread.currentThread().getContextClassLoader();
            }
            // Conform to ClassLoader API and eliminate leading '/'
            String path = schemaLocation.getPath();
            if (path.length() > 0 && path.charAt(0) == '/') {
                // "/com/x/Y.schema" becomes "com/x/Y.schema", because ClassLoader resource names
                // have no leading slash.
                path = path.substring(1);
            }
            InputStream is = classLoader.getResourceAsStream(path);
            if (is == null) {
                return null;
            }
            try {
                return new InputStreamReader(is, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new InternalErrorException(SchemaMessageBundle.SCHEMA_REFERENCE_INTERNAL_UNSUPPORTED_ENCODING, e);
            }
        }

        // Presumably some kind of URL we can use to load the schema
        try {
            // Any exception, including an I/O failure, becomes null, the same result as not found.
            return new InputStreamReader(schemaLocation.toURL().openStream(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return schemaLocation.toString();
    }

    @Override
    public int hashCode() {
        // hashCode and equals both depend only on schemaLocation, which keeps them consistent for
        // use as map keys.
        return schemaLocation.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SchemaReference)) {
            return false;
        }
        return schemaLocation.equals(((SchemaReference) o).schemaLocation);
    }
}

/*
 * Reflective loader: it reads a UTF-8 properties resource named after a bundle subclass and writes
 * each text into that subclass's matching public static field.
 */
package com.tibco.ep.dtm.logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Base of the message bundles: each subclass declares its messages as public static String fields,
 * filled from the {@code <SimpleName>.properties} resource beside the class.
 */
public abstract class MessageBundle {

    /**
     * Fills every public static String field of the bundle class from its properties resource. A
     * field without a text gets its own name, so that callers never see null.
     *
     * @param bundleClass the bundle class
     */
    protected static void initializeMessages(Class<? extends MessageBundle> bundleClass) {
        Properties texts = new Properties();
        // Resolved relative to the class's package; for example, LoggingMessageBundle.properties
        // in that class's own package.
        String resource = bundleClass.getSimpleName() + ".properties";
        try (InputStream stream = bundleClass.getResourceAsStream(resource)) {
            if (stream == null) {
                throw new InternalErrorException("Message bundle resource not found: " + resource);
            }
            // Read as UTF-8 rather than the ISO-8859-1 that Properties.load uses for byte streams.
            texts.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
            // getFields returns only public fields, inherited ones included; skipping final fields
            // leaves constants untouched.
            for (Field field : bundleClass.getFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType() == String.class) {
                    // The field is static, so the target is null. For example, with no
                    // LOGGING_UNKNOWN key in the file, the field holds "LOGGING_UNKNOWN".
                    field.set(null, texts.getProperty(field.getName(), field.getName()));
                }
            }
        } catch (IOException | IllegalAccessException e) {
            // Failures are unchecked, so one raised inside a static initializer surfaces as
            // ExceptionInInitializerError.
            throw new InternalErrorException("Cannot read message bundle " + resource, e);
        }
    }
}

/*
 * Turns HOCON text into configuration objects and back. parse validates the whole text first, then
 * reads type, name and version from the envelope. For each entry under configuration it loads the
 * class named by type plus the key, and build fills it through properties and a recursive convert.
 * exportData goes the other way through toValue, using the same properties list, so both
 * directions agree on which fields are properties. Parsing stops at the first bad entry and
 * reports a status and reason in the result instead of throwing.
 */
package com.tibco.ep.dtm.configuration.hocon.parser.hoconloader;

import com.kabira.platform.switchconfig.Config;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationResult;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;
import com.typesafe.config.ConfigValueType;

import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

/**
 * The engine's HOCON loader: validates configuration text against the envelope and class schemas,
 * then builds each configuration as an instance of its class, {@code <type>.<ClassName>}, and
 * renders configurations back as HOCON text.
 */
public class HOCONParser extends Parser {

    @Override
    public ParseResult parse(String source, String data, String options) {
        ParseResult result = new ParseResult();
        ValidationResult validation = new Validator().validate(new StringReader(data), source, new Properties());
        // A validation error ends the parse before any class is loaded; the reason is the
        // validation result's text.
        if (validation.hasErrors()) {
            result.status = Status.Failure;
            result.errorReason = validation.toString();
            return result;
        }
        com.typesafe.config.Config document = validation.getConfig();
        result.groupKind = document.getString("type");
        result.groupId = document.getString("name");
        result.versionId = document.getString("version");
        List<Config> configs = new ArrayList<>();
        for (java.util.Map.Entry<String, ConfigValue> entry : inFileOrder(document.getObject("configuration"))) {
            // For example, type "a.b" with key "Engine" loads class a.b.Engine.
            String className = result.groupKind + "." + entry.getKey();
            try {
                // The thread's context class loader resolves the name, and the true argument runs
                // the class's static initialization.
                Class<?> configurationClass = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
                // A class outside Configuration, or a value that is not an object, is reported as
                // Failure rather than ClassNotFound.
                if (!Configuration.class.isAssignableFrom(configurationClass)
                        || entry.getValue().valueType() != ConfigValueType.OBJECT) {
                    throw new IllegalArgumentException(className + " is not a configuration class");
                }
                configs.add((Config) build(configurationClass, (ConfigObject) entry.getValue(), entry.getKey()));
            } catch (ClassNotFoundException e) {
                result.status = Status.ClassNotFound;
                result.errorReason = "Configuration class " + className + " not found in " + source;
                return result;
            } catch (IllegalArgumentException | ClassCastException | ReflectiveOperationException e) {
                result.status = Status.Failure;
                result.errorReason = e.getMessage() + " in " + source;
                return result;
            }
        }
        // Configurations keep the file order from inFileOrder.
        result.configList = configs.toArray(new Config[0]);
        result.status = Status.Success;
        return result;
    }

    /**
     * A ConfigObject's entries come in no set order. Sorting by each value's line number restores
     * file order, and the key breaks ties: {b=1, a=2} on one line yields a, then b.
     */
    private static List<java.util.Map.Entry<String, ConfigValue>> inFileOrder(ConfigObject object) {
        List<java.util.Map.Entry<String, ConfigValue>> entries = new ArrayList<>(object.entrySet());
        entries.sort(Comparator.comparingInt((java.util.Map.Entry<String, ConfigValue> e) -> e.getValue().origin().lineNumber())
                .thenComparing(java.util.Map.Entry::getKey));
        return entries;
    }

    /**
     * Walks from the class up its superclasses, stopping before Configuration or Object, so fields
     * declared there or higher are never properties. The subclass's own fields come first.
     */
    private static List<Field> properties(Class<?> configurationClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = configurationClass; c != Configuration.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    // Lets private and protected properties be read and written.
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Object build(Class<?> configurationClass, ConfigObject object, String path)
            throws ReflectiveOperationException {
        // Needs a no-argument constructor; it runs the field initializers, so properties absent
        // from the text keep their defaults.
        Constructor<?> constructor = configurationClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object configuration = constructor.newInstance();
        for (Field field : properties(configurationClass)) {
            ConfigValue value = object.get(field.getName());
            String fieldPath = path + "." + field.getName();
            // An explicit HOCON null counts as absent: the default stays unless the field is
            // Mandatory.
            if (value == null || value.valueType() == ConfigValueType.NULL) {
                if (field.isAnnotationPresent(Configuration.Mandatory.class)) {
                    throw new IllegalArgumentException("Mandatory property " + fieldPath + " is missing");
                }
                continue;
            }
            // The path grows with each level, so a nested error names something like
            // "Engine.listeners[2].port".
            field.set(configuration, convert(field.getType(), field.getGenericType(), value, fieldPath));
        }
        return configuration;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object convert(Class<?> type, Type genericType, ConfigValue value, String path)
            throws ReflectiveOperationException {
        Object unwrapped = value.unwrapped();
        if (type == String.class) {
            // Any value is accepted as text: 8080 becomes "8080", and a list becomes its Java
            // toString.
            return String.valueOf(unwrapped);
        }
        if (type == long.class || type == Long.class) {
            // Non-numbers throw ClassCastException. Narrowing truncates, so 3.7 read into an int
            // or long gives 3.
            return ((Number) unwrapped).longValue();
        }
        if (type == int.class || type == Integer.class) {
            return ((Number) unwrapped).intValue();
        }
        if (type == double.class || type == Double.class) {
            return ((Number) unwrapped).doubleValue();
        }
        if (type == boolean.class || type == Boolean.class) {
            // Only a real HOCON boolean passes; the string "true" throws ClassCastException.
            return (Boolean) unwrapped;
        }
        if (type.isEnum()) {
            try {
                // The text must equal a constant's name exactly, including case.
                return Enum.valueOf((Class<Enum>) type, (String) unwrapped);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Invalid value \"" + unwrapped + "\" for " + path);
            }
        }
        if (type.isArray()) {
            ConfigList list = (ConfigList) value;
            // Each element is converted with the component type and its index added to the path.
            Object array = Array.newInstance(type.getComponentType(), list.size());
            for (int i = 0; i < list.size(); i++) {
                Array.set(array, i, convert(type.getComponentType(), type.getComponentType(), list.get(i), path + "[" + i + "]"));
            }
            return array;
        }
        if (type == Map.class) {
            // The single type argument is the value type. A parameterized one keeps its raw class
            // here, and the full type is passed down so a nested map still knows its own value
            // type.
            Type valueType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
            Class<?> valueClass = valueType instanceof Class ? (Class<?>) valueType
                    : (Class<?>) ((ParameterizedType) valueType).getRawType();
            Map map = new Map();
            for (java.util.Map.Entry<String, ConfigValue> entry : inFileOrder((ConfigObject) value)) {
                map.put(entry.getKey(), convert(valueClass, valueType, entry.getValue(), path + "." + entry.getKey()));
            }
            return map;
        }
        if (Configuration.class.isAssignableFrom(type)) {
            // Nested configurations are built recursively with the same rules, Mandatory included.
            return build(type, (ConfigObject) value, path);
        }
        // Thrown as IllegalArgumentException so parse turns it into a Failure.
        throw new IllegalArgumentException("Property " + path + " has a type the loader does not know: " + type.getName());
    }

    @Override
    public ExportResult exportData(Config[] configList) {
        ExportResult result = new ExportResult();
        try {
            java.util.Map<String, Object> configuration = new LinkedHashMap<>();
            // Each configuration is keyed by its simple class name, so with two of the same class
            // only the last remains.
            for (Config config : configList) {
                configuration.put(config.getClass().getSimpleName(), toValue(config));
            }
            // Only the configuration object is rendered, as HOCON without comments rather than
            // JSON.
            result.data = ConfigValueFactory.fromMap(java.util.Map.of("configuration", configuration)).render(
                    ConfigRenderOptions.defaults().setOriginComments(false).setComments(false).setJson(false));
            result.status = Status.Success;
        } catch (IllegalAccessException e) {
            result.status = Status.Failure;
            result.errorReason = e.getMessage();
        }
        return result;
    }

    /**
     * Produces plain maps, lists and scalars that ConfigValueFactory accepts, mirroring what
     * convert reads.
     */
    private static Object toValue(Object value) throws IllegalAccessException {
        if (value instanceof Configuration) {
            java.util.Map<String, Object> properties = new LinkedHashMap<>();
            for (Field field : properties(value.getClass())) {
                Object property = field.get(value);
                // Null properties are left out, so parsing the output again gives them their
                // defaults.
                if (property != null) {
                    properties.put(field.getName(), toValue(property));
                }
            }
            return properties;
        }
        if (value instanceof Map) {
            java.util.Map<String, Object> entries = new LinkedHashMap<>();
            for (Object key : ((Map<?>) value).keySet()) {
                entries.put((String) key, toValue(((Map<?>) value).get((String) key)));
            }
            return entries;
        }
        if (value.getClass().isArray()) {
            List<Object> members = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                members.add(toValue(Array.get(value, i)));
            }
            return members;
        }
        // An enum is written as its name, which is the form convert's Enum.valueOf expects;
        // strings, numbers and booleans pass through unchanged.
        return value instanceof Enum ? ((Enum<?>) value).name() : value;
    }
}

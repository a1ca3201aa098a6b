// Stand-in for the runtime's key query: finds a managed object by the fields of a named key, or
// builds it through its @KeyField constructor.
package com.kabira.platform;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.KeyList;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class KeyQuery<T>
{
    private final Class<T> m_type;
    private final Key m_key;
    private KeyFieldValueList m_values = new KeyFieldValueList();

    KeyQuery(Class<T> type, String keyName)
    {
        m_type = type;
        Key found = null;
        for (Class<?> c = type; c != null && found == null; c = c.getSuperclass())
        {
            KeyList list = c.getAnnotation(KeyList.class);
            for (Key key : list != null ? list.keys() : c.getAnnotationsByType(Key.class))
            {
                if (key.name().equals(keyName))
                {
                    found = key;
                }
            }
        }
        if (found == null)
        {
            throw new IllegalArgumentException("Key " + keyName + " not defined on " + type.getName());
        }
        m_key = found;
    }

    public void defineQuery(KeyFieldValueList values)
    {
        m_values = values;
    }

    /**
     * The lock mode is not used: this stub returns the first matching object in extent order and
     * takes no lock, while the runtime's key query locks the object it returns in the caller's
     * transaction.
     */
    public T getSingleResult(LockMode lockMode)
    {
        for (T object : ManagedObject.extent(m_type))
        {
            if (matches(object))
            {
                return object;
            }
        }
        return null;
    }

    public T getOrCreateSingleResult(LockMode lockMode, KeyFieldValueList additionalFields)
    {
        synchronized (m_type)
        {
            T object = getSingleResult(lockMode);
            if (object != null)
            {
                return object;
            }
            Map<String, Object> values = new HashMap<>(m_values.values);
            if (additionalFields != null)
            {
                values.putAll(additionalFields.values);
            }
            object = create(values);
            ManagedObject.add(object);
            return object;
        }
    }

    private boolean matches(T object)
    {
        for (String fieldName : m_key.fields())
        {
            if (!Objects.deepEquals(fieldValue(object, fieldName), m_values.values.get(fieldName)))
            {
                return false;
            }
        }
        return true;
    }

    private Object fieldValue(Object object, String fieldName)
    {
        try
        {
            return field(object, fieldName).get(object);
        }
        catch (IllegalAccessException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    private static Field field(Object object, String fieldName)
    {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass())
        {
            try
            {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            }
            catch (NoSuchFieldException ignore)
            {
                // look in the super class
            }
        }
        throw new IllegalArgumentException("No field " + fieldName + " on " + object.getClass().getName());
    }

    private T create(Map<String, Object> values)
    {
        for (Constructor<?> constructor : m_type.getDeclaredConstructors())
        {
            Parameter[] parameters = constructor.getParameters();
            Object[] arguments = new Object[parameters.length];
            boolean keyed = parameters.length > 0;
            for (int i = 0; i < parameters.length && keyed; i++)
            {
                KeyField keyField = parameters[i].getAnnotation(KeyField.class);
                keyed = keyField != null;
                if (keyed)
                {
                    arguments[i] = argument(parameters[i].getType(), values.get(keyField.fieldName()));
                }
            }
            if (keyed)
            {
                try
                {
                    constructor.setAccessible(true);
                    return m_type.cast(constructor.newInstance(arguments));
                }
                catch (ReflectiveOperationException ex)
                {
                    throw new IllegalStateException("Cannot create " + m_type.getName(), ex);
                }
            }
        }
        // without a @KeyField constructor, the key fields are set on a new object
        try
        {
            Constructor<T> constructor = m_type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Map.Entry<String, Object> value : values.entrySet())
            {
                Field field = field(object, value.getKey());
                field.set(object, value.getValue());
            }
            return object;
        }
        catch (ReflectiveOperationException ex)
        {
            throw new IllegalStateException("Cannot create " + m_type.getName(), ex);
        }
    }

    private static Object argument(Class<?> type, Object value)
    {
        if (value != null || !type.isPrimitive())
        {
            return value;
        }
        return type == boolean.class ? Boolean.FALSE
            : type == long.class ? Long.valueOf(0) : type == int.class ? Integer.valueOf(0) : Double.valueOf(0);
    }
}

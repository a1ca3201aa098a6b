// Stand-in for the runtime's shared-memory object store: the managed objects of this engine, kept
// in memory.
package com.kabira.platform;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import sun.reflect.ReflectionFactory;

public final class ManagedObject
{
    private static final List<Object> s_objects = new ArrayList<>();
    private static volatile Function<Class<?>, List<Object>> s_otherEngines = type -> List.of();

    private ManagedObject()
    {
    }

    /**
     * Keeps a live object in the store, so that extent and key queries find it.
     */
    public static void add(Object object)
    {
        synchronized (s_objects)
        {
            s_objects.add(object);
        }
    }

    /**
     * Removes any object, or nothing for null, calling its delete trigger first.
     */
    public static void delete(Object object)
    {
        if (object == null)
        {
            return;
        }
        if (object instanceof DeleteTrigger)
        {
            ((DeleteTrigger) object).uponDelete();
        }
        synchronized (s_objects)
        {
            s_objects.removeIf(o -> o == object);
        }
    }

    /**
     * Sets where extent finds the objects that the node's other engines share.
     */
    public static void setOtherEngines(Function<Class<?>, List<Object>> otherEngines)
    {
        s_otherEngines = otherEngines;
    }

    /**
     * @return this engine's view of an object that another engine holds: an instance, built
     *         without its constructors, with those public fields
     */
    public static <T> T view(Class<T> type, Map<String, Object> publicFields) throws ReflectiveOperationException
    {
        Object object = ReflectionFactory.getReflectionFactory()
            .newConstructorForSerialization(type, Object.class.getDeclaredConstructor()).newInstance();
        for (Map.Entry<String, Object> value : publicFields.entrySet())
        {
            Field field = type.getField(value.getKey());
            field.setAccessible(true);
            field.set(object, value.getValue());
        }
        return type.cast(object);
    }

    /**
     * @return the live objects of a type on this engine, and those the other engines share
     */
    public static <T> List<T> extent(Class<T> type)
    {
        List<T> result = new ArrayList<>();
        for (Object object : s_otherEngines.apply(type))
        {
            result.add(type.cast(object));
        }
        synchronized (s_objects)
        {
            for (Object object : s_objects)
            {
                if (type.isInstance(object))
                {
                    result.add(type.cast(object));
                }
            }
        }
        return result;
    }
}

// Stand-in for the runtime's shared-memory object store: the managed objects of this engine, kept
// in memory.
package com.kabira.platform;

import java.util.ArrayList;
import java.util.List;

public final class ManagedObject
{
    private static final List<Object> s_objects = new ArrayList<>();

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

    public static <T> List<T> extent(Class<T> type)
    {
        List<T> result = new ArrayList<>();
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

// Stand-in for the runtime's administration framework: the registered targets of this engine and
// the dispatcher that runs their commands from name=value text.
package com.kabira.platform.management;

import com.tibco.ep.dtm.management.ColumnType;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Target
{
    /**
     * Receives what a command reports, as it reports it.
     */
    public interface Listener
    {
        void columns(List<String> names);

        void row(List<String> values);

        void status(String message);
    }

    private static final Map<String, Class<? extends Target>> s_targets = new ConcurrentHashMap<>();

    private Listener m_listener;
    private String m_failure;

    public static void register(Class<? extends Target> targetClass)
    {
        s_targets.put(targetClass.getAnnotation(ManagementTarget.class).name(), targetClass);
    }

    public static void unregister(String name)
    {
        s_targets.remove(name);
    }

    /**
     * Runs a command of a registered target.
     *
     * @return null when the command completed, else the reason it failed
     */
    public static String execute(String command, String target, Map<String, String> parameters, Listener listener)
    {
        Class<? extends Target> targetClass = s_targets.get(target);
        if (targetClass == null)
        {
            return "Unknown target: " + target;
        }
        Method method = null;
        for (Method candidate : targetClass.getMethods())
        {
            if (candidate.getName().equals(command) && candidate.isAnnotationPresent(Command.class))
            {
                method = candidate;
            }
        }
        if (method == null)
        {
            return "Unknown command: " + command + " " + target;
        }
        List<OutputData> outputs = new ArrayList<>();
        try
        {
            Object[] arguments = bind(method, new HashMap<>(parameters), outputs);
            Constructor<? extends Target> constructor = targetClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            Target instance = constructor.newInstance();
            instance.m_listener = listener;
            method.invoke(instance, arguments);
            return instance.m_failure;
        }
        catch (IllegalArgumentException ex)
        {
            return ex.getMessage();
        }
        catch (InvocationTargetException ex)
        {
            Throwable cause = ex.getCause();
            return cause.getMessage() != null ? cause.getMessage() : cause.toString();
        }
        catch (ReflectiveOperationException ex)
        {
            return ex.toString();
        }
        finally
        {
            for (OutputData output : outputs)
            {
                try
                {
                    output.close();
                }
                catch (java.io.IOException ex)
                {
                    listener.status("Cannot close " + output.destination() + ": " + ex.getMessage());
                }
            }
        }
    }

    private static Object[] bind(Method method, Map<String, String> parameters, List<OutputData> outputs)
    {
        java.lang.reflect.Parameter[] declared = method.getParameters();
        Object[] arguments = new Object[declared.length];
        for (int i = 0; i < declared.length; i++)
        {
            Parameter parameter = declared[i].getAnnotation(Parameter.class);
            String text = parameters.remove(parameter.name());
            if (text == null && !Default.NONE.equals(parameter.defaultValue().value()))
            {
                text = parameter.defaultValue().value();
            }
            if (text == null && parameter.required())
            {
                throw new IllegalArgumentException("Missing required parameter: " + parameter.name());
            }
            arguments[i] = convert(declared[i].getType(), parameter.name(), text);
            if (arguments[i] instanceof OutputData)
            {
                outputs.add((OutputData) arguments[i]);
            }
        }
        if (!parameters.isEmpty())
        {
            throw new IllegalArgumentException("Unknown parameter: " + parameters.keySet().iterator().next());
        }
        return arguments;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Class<?> type, String name, String text)
    {
        if (type == boolean.class || type == Boolean.class)
        {
            return text == null ? (type == boolean.class ? Boolean.FALSE : null) : Boolean.valueOf(text);
        }
        if (text == null)
        {
            return null;
        }
        if (type.isEnum())
        {
            try
            {
                return Enum.valueOf((Class<Enum>) type, text);
            }
            catch (IllegalArgumentException ex)
            {
                throw new IllegalArgumentException("Invalid value for parameter " + name + ": " + text);
            }
        }
        return type == OutputData.class ? new OutputData(text) : text;
    }

    protected void setColumns(List<ColumnInfo> columns)
    {
        List<String> names = new ArrayList<>();
        columns.forEach(column -> names.add(column.name));
        m_listener.columns(names);
    }

    protected void setColumns(List<String> names, List<ColumnType> types)
    {
        m_listener.columns(names == null ? List.of() : names);
    }

    protected void addRow(String[] values)
    {
        m_listener.row(java.util.Arrays.asList(values));
    }

    protected void status(String message)
    {
        m_listener.status(message);
    }

    protected void commandComplete()
    {
        m_failure = null;
    }

    protected void commandFailed(String reason)
    {
        m_failure = reason;
    }
}

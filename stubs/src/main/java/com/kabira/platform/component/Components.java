// Stand-in for the runtime's component loader: builds the notifiers that each folder lists in
// META-INF/services/com.kabira.platform.component.Notifier and runs their lifecycle in order.
package com.kabira.platform.component;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class Components
{
    private final List<Notifier> m_notifiers = new ArrayList<>();

    public Components() throws IOException, ReflectiveOperationException
    {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Enumeration<URL> lists = loader.getResources("META-INF/services/" + Notifier.class.getName());
        while (lists.hasMoreElements())
        {
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(lists.nextElement().openStream(), StandardCharsets.UTF_8)))
            {
                for (String line = reader.readLine(); line != null; line = reader.readLine())
                {
                    String name = line.replaceAll("#.*", "").trim();
                    if (!name.isEmpty())
                    {
                        Constructor<?> constructor = Class.forName(name, true, loader).getDeclaredConstructor();
                        constructor.setAccessible(true);
                        m_notifiers.add((Notifier) constructor.newInstance());
                    }
                }
            }
        }
    }

    public void preConfigurationInitialize() throws ComponentException
    {
        for (Notifier notifier : m_notifiers)
        {
            notifier.preConfigurationInitialize();
        }
    }

    public void postConfigurationInitialize()
    {
        m_notifiers.forEach(Notifier::postConfigurationInitialize);
    }

    public void terminate()
    {
        m_notifiers.forEach(Notifier::preConfigurationTerminate);
        m_notifiers.forEach(Notifier::postConfigurationTerminate);
    }

    public List<Notifier> getNotifiers()
    {
        return m_notifiers;
    }
}

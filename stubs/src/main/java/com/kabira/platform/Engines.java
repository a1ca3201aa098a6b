// Stand-in for the runtime's engine table: the engines of this node with their state and exit
// code, which the native tunables library reads back.
package com.kabira.platform;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Engines
{
    private static final Map<String, String[]> s_engines = new LinkedHashMap<>();

    private Engines()
    {
    }

    public static synchronized void setState(String name, String state, String exitCode)
    {
        s_engines.put(name, new String[] { state, exitCode });
    }

    public static synchronized String[] getEngines()
    {
        return s_engines.keySet().toArray(new String[0]);
    }

    public static synchronized String getEngineName(String name)
    {
        return s_engines.containsKey(name) ? name : null;
    }

    public static synchronized String getEngineState(String name)
    {
        String[] engine = s_engines.get(name);
        return engine == null ? null : engine[0];
    }

    public static synchronized String getEngineExitCode(String name)
    {
        String[] engine = s_engines.get(name);
        return engine == null ? null : engine[1];
    }

    /**
     * Loads the native runtime library built beside the classes.
     */
    public static void loadNativeRuntime() throws java.net.URISyntaxException
    {
        java.net.URL library = Engines.class.getResource("/native/libdtmtunable.so");
        if (library == null)
        {
            throw new UnsatisfiedLinkError("native/libdtmtunable.so is not on the class path");
        }
        System.load(java.nio.file.Paths.get(library.toURI()).toString());
    }
}

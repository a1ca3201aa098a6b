// Stand-in for the runtime's record of an application engine of the node, kept by the
// administration engine and found by name.
package com.kabira.platform.ktvmadmin.engine;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import java.lang.reflect.Field;
import java.util.Date;

@Managed
@Key(name = "ByName", unique = true, fields = "name")
public class EngineRecord
{
    public final String name;
    public State state = State.Starting;
    public CachedEngineState cachedEngineState = CachedEngineState.NotApplicable;
    public String suspendType = "none";
    public String buildType;
    public String fragmentIdentifier;
    public String fragmentType;
    public String fragmentVersion;
    public String target;
    public String targetParameters;
    public String eventFlowFragmentURI;
    public String liveViewFragmentURI;
    public String liveViewFragmentSecureURI;
    public String jmxServiceState = "disabled";
    public String jmxServiceAddress;
    public String jmxServiceURL;
    public String classPath;
    public String jvmOptions;
    public boolean debuggerEnabled;
    public String debuggerAddress;
    public String javaHome;
    public String javaLibraryPath;
    public String shutdownTimeoutSeconds;
    public Date installTimestamp;
    public Date startTimestamp;
    public Date stopTimestamp;
    public String engineDataArea;

    public EngineRecord(@KeyField(fieldName = "name") String name)
    {
        this.name = name;
    }

    /**
     * @return each field and its value, a line each
     */
    public String printRecord()
    {
        StringBuilder text = new StringBuilder();
        for (Field field : EngineRecord.class.getFields())
        {
            try
            {
                text.append(field.getName()).append(" = ").append(field.get(this)).append('\n');
            }
            catch (IllegalAccessException ex)
            {
                throw new IllegalStateException(ex);
            }
        }
        return text.toString();
    }
}

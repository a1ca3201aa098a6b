// Stand-in for the runtime's node properties: property P is the setting com.kabira.platform.node.P.
package com.kabira.platform.switchadmin;

import com.kabira.platform.OutParameter;

public final class NodeProperties
{
    private NodeProperties()
    {
    }

    public static void getValue(String name, OutParameter<String> value)
    {
        value.setValue(System.getProperty("com.kabira.platform.node." + name));
    }
}

// Stand-in for the runtime's kinds of managed entity a target acts on.
package com.kabira.platform.management;

public enum ManagedEntity
{
    NODE, METRICS
}

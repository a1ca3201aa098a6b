// Stand-in for the runtime's lock modes; the in-memory store takes no object locks.
package com.kabira.platform;

public enum LockMode
{
    NOLOCK, READLOCK, WRITELOCK
}

// Stand-in for the runtime's engine states.
package com.kabira.platform.ktvmadmin.engine;

public enum State
{
    Starting, Running, Stopping, Stopped
}

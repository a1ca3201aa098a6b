// Stand-in for the runtime's cached engine states; the stand-in caches no engines.
package com.kabira.platform.ktvmadmin.engine;

public enum CachedEngineState
{
    NotApplicable, Idle, InUse
}

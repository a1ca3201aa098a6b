// Stand-in for the runtime's delete trigger: ManagedObject.delete calls uponDelete first.
package com.kabira.platform;

public interface DeleteTrigger
{
    void uponDelete();
}

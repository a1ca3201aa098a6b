// Stand-in for the runtime's annotation naming an administration target.
package com.kabira.platform.management;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ManagementTarget
{
    String name();
    String description();
    ManagedEntity[] managedEntities() default {};
}

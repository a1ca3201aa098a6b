// Stand-in for the runtime's annotation marking a target method as an administration command.
package com.kabira.platform.management;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Command
{
    String description();
    boolean visible() default true;
}

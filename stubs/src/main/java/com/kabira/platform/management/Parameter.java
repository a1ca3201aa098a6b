// Stand-in for the runtime's annotation binding a command argument to a name=value parameter.
package com.kabira.platform.management;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Parameter
{
    String name();
    String description();
    boolean required() default false;
    Default defaultValue() default @Default(Default.NONE);
}

// Stand-in for the runtime's key annotation: names the fields that find a managed object.
package com.kabira.platform.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Key
{
    String name();
    boolean unique() default true;
    boolean ordered() default false;
    String[] fields();
}

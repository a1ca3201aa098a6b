// Stand-in for the runtime's default value of a command parameter.
package com.kabira.platform.management;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Default
{
    /** The value of a parameter that has no default. */
    String NONE = "\0";

    String value();
}

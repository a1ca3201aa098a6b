// Stand-in for the runtime's annotation that ties a constructor parameter to a key field.
package com.kabira.platform.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface KeyField
{
    String fieldName();
}

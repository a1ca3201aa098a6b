// Stand-in for the runtime's annotation holding several keys of one managed class.
package com.kabira.platform.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface KeyList
{
    Key[] keys();
}

// Stand-in for the runtime's annotation of the same name (the runtime itself cannot be had).
package com.kabira.platform.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Managed
{
}

package com.tibco.ep.dtm.configuration.hocon.parser;

import com.kabira.platform.switchconfig.Config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The base of the typed configuration classes that the HOCON loader builds: each field is a
 * configuration property, its initializer the default.
 */
public abstract class Configuration extends Config {

    /**
     * Marks a property that the configuration must give.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Mandatory {
    }
}

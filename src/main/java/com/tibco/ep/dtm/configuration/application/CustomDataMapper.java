/*
 * Custom data mapper entry with three mandatory strings: the mapped className, its
 * factoryClassName and a value.
 */
package com.tibco.ep.dtm.configuration.application;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

final class CustomDataMapper extends Configuration {
    @Mandatory
    String className;
    @Mandatory
    String factoryClassName;
    @Mandatory
    String value;

    @Override
    public String toString() {
        return "CustomDataMapper [className=" + className + ", factoryClassName=" + factoryClassName + ", value="
                + value + "]";
    }

}

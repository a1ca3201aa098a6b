/*
 * Router entry naming only a mandatory class.
 */
package com.tibco.ep.dtm.configuration.application;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

final class Router extends Configuration {
    @Mandatory
    String className;

    @Override
    public String toString() {
        return "Router [className=" + className + "]";
    }

}

/*
 * Round-robin mapper entry naming only a mandatory class.
 */
package com.tibco.ep.dtm.configuration.application;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

final class RoundRobinDataMapper extends Configuration {
    @Mandatory
    String className;

    @Override
    public String toString() {
        return "RoundRobinDataMapper [className=" + className + "]";
    }

}

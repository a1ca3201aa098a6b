/*
 * Distributed hash mapper entry: a mandatory className plus optional key and field strings, both
 * null if absent.
 */
package com.tibco.ep.dtm.configuration.application;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

final class DistributedHashDataMapper extends Configuration {
    @Mandatory
    String className;
    String key;
    String field;

    @Override
    public String toString() {
        return "DistributedHashDataMapper [className=" + className + ", key=" + key + ", field=" + field + "]";
    }

}

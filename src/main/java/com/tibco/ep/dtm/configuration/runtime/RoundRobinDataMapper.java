package com.tibco.ep.dtm.configuration.runtime;

import com.kabira.platform.annotation.Managed;

/**
 * A round-robin data mapper, identified by its class name.
 *
 */
@Managed
public class RoundRobinDataMapper {
    /**
     * No key is declared, so instances cannot be looked up by class name, and two may share the
     * same name.
     */
    public String className;

    @Override
    public String toString() {
        return "RoundRobinDataMapper ["         +
                    "className=" + this.className + "]";
    }
}

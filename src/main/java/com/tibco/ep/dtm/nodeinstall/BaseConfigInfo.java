/*
 * Holds the configuration instances found for an archive; subclasses and callers add to the
 * mutable list this getter returns.
 */
package com.tibco.ep.dtm.nodeinstall;

import java.util.ArrayList;
import java.util.List;

/**
 * Something that carries configurations: an archive and the configurations on its class path.
 */
abstract class BaseConfigInfo {

    private final List<ConfigInstanceInfo> configInstanceInfoList = new ArrayList<>();

    List<ConfigInstanceInfo> getConfigInstanceInfoList() {
        return configInstanceInfoList;
    }
}

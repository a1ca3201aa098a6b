/*
 * Fragment-level configuration holding a description and maps of data mappers, routers and custom
 * quorum notifiers; each map starts empty rather than null, so toString never prints null for
 * them.
 */
package com.tibco.ep.dtm.configuration.application;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;

public final class FragmentDefinition extends Configuration {
    String description = "";
    Map<DataMapper> dataMappers = new Map<DataMapper>();
    Map<Router> routers = new Map<Router>();
    Map<CustomQuorumNotifier> customQuorumNotifiers = new Map<CustomQuorumNotifier>();

    @Override
    public String toString() {
        return "FragmentDefinition [description=" + description + ", dataMappers=" + dataMappers + ", routers="
                + routers + ", customQuorumNotifiers=" + customQuorumNotifiers + "]";
    }

}

/*
 * Custom quorum notifier entry holding only a mandatory notifier class name.
 */
package com.tibco.ep.dtm.configuration.application;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

final class CustomQuorumNotifier extends Configuration {
    @Mandatory
    String notifierClassName;

    @Override
    public String toString() {
        return "CustomQuorumNotifier [notifierClassName=" + notifierClassName + "]";
    }

}

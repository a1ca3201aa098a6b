package com.tibco.ep.dtm.management;

import com.kabira.platform.management.Target;

import java.util.Map;

/**
 * The commands the administration client runs itself, with no node.
 */
final class ClientCommands {

    private ClientCommands() {
    }

    /**
     * @return null when the command completed, else the reason it failed
     */
    static String execute(String command, String target, Map<String, String> parameters, Target.Listener listener) {
        return "Unknown client command: " + command + " " + target;
    }
}

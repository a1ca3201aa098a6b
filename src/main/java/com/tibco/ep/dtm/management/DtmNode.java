/*
 * Reports whether a named node is started, by comparing it with this JVM's node and checking that
 * node's administration engine.
 */
package com.tibco.ep.dtm.management;

import com.kabira.platform.Engines;

/**
 * A node as the administration client sees it.
 */
public class DtmNode {

    /**
     * The state of a node.
     */
    public enum State {
        STARTED, STOPPED
    }

    private final String nodeName;

    public DtmNode(String nodeName, DtmContext context) {
        this.nodeName = nodeName;
    }

    /**
     * @return STARTED once the node's administration engine has finished starting
     */
    public State getState() {
        // Any node other than the one named by the node-name system property is reported STOPPED.
        // So is this node until its engine state is "Running".
        return nodeName.equals(System.getProperty("com.kabira.platform.node.name"))
                && "Running".equals(Engines.getEngineState(DtmCommand.ADMINISTRATION_ENGINE)) ? State.STARTED : State.STOPPED;
    }
}

/*
 * Node type settings: a description, the fragments list and a shared memory subtree.
 */
package com.tibco.ep.dtm.configuration.application;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

class NodeType extends Configuration {
    String description = "";
    String[] fragments = new String[0];
    SharedMemory sharedMemory = new SharedMemory();

    @Override
    public String toString() {
        // toString leaves out the fragments array.
        return "NodeType [description=" + description + ", sharedMemory=" + sharedMemory + "]";
    }

}

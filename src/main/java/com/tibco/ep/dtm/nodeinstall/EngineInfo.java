/*
 * Immutable value that pairs an engine name with its instance folder and the fragment it runs;
 * NodeInstall builds one for each engine and keys them by name.
 */
package com.tibco.ep.dtm.nodeinstall;

import java.nio.file.Path;

/**
 * An engine of the node: its name, its instance folder and the fragment it runs.
 */
class EngineInfo {

    private final String name;
    private final Path instanceFolder;
    private final FragmentInfo fragmentInfo;

    EngineInfo(String name, Path instanceFolder, FragmentInfo fragmentInfo) {
        this.name = name;
        this.instanceFolder = instanceFolder;
        this.fragmentInfo = fragmentInfo;
    }

    String getName() {
        return name;
    }

    Path getInstanceFolder() {
        return instanceFolder;
    }

    FragmentInfo getFragmentInfo() {
        return fragmentInfo;
    }

    @Override
    public String toString() {
        // Prints the name with the fragment identifier, e.g. engine1 (app.core); fragmentInfo must
        // not be null here.
        return name + " (" + fragmentInfo.getID() + ")";
    }
}

/*
 * Gives each node install step the file-system parameters it works from, the path of its state
 * folder and a logger, while each subclass supplies the check that must pass before the step runs
 * and the cleanup that undoes what it wrote.
 */
package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;

import java.io.IOException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One step of a node install, owning a folder of the install directory.
 */
abstract class BaseManager {

    private final AppFileSystemParams appFileSystemParams;
    private final Path statePath;
    /**
     * getClass() returns the runtime subclass, so each step logs under its own class name rather
     * than BaseManager.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    BaseManager(AppFileSystemParams appFileSystemParams, Path statePath) {
        this.appFileSystemParams = appFileSystemParams;
        this.statePath = statePath;
    }

    AppFileSystemParams getAppFileSystemParams() {
        return appFileSystemParams;
    }

    Path getStatePath() {
        return statePath;
    }

    Logger getLogger() {
        return logger;
    }

    /**
     * Checks that the step can run.
     */
    abstract void prepare() throws ValidationException;

    /**
     * Removes what the step wrote.
     */
    abstract void failCleanup() throws IOException;
}

/*
 * Checks and holds the inputs of a node install: the install folder (made absolute), the optional
 * archive and substitution variables, the node name, and whether it is a bootstrap install. The
 * constructor throws ValidationException for a missing folder, a missing node name or a badly
 * formed node name.
 */
package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Where and what a node install installs: the install folder, the application archive, the node
 * name and the substitution variables.
 */
class AppFileSystemParams {

    /**
     * One or more runs of letters, digits, underscores or hyphens, joined by single dots. "A.b-1"
     * passes, while "a..b", ".a", "a." and "a b" fail.
     */
    private static final Pattern NODE_NAME = Pattern.compile("[A-Za-z0-9_-]+(\\.[A-Za-z0-9_-]+)*");

    private final Path appInstallPath;
    private final Path appArchiveFile;
    private final String nodeName;
    private final Path svarsFile;
    private final Properties svars;
    private final boolean bootstrap;

    /**
     * @param appArchiveFile the application archive, or null for none
     * @param svarsFile the substitution variables file, or null for none
     * @param svars the substitution variables given on the command line, or null for none
     */
    AppFileSystemParams(Path appInstallPath, Path appArchiveFile, String nodeName, Path svarsFile, Properties svars,
            boolean bootstrap) throws ValidationException {
        BasicUtils.assertNotNull("appInstallPath", appInstallPath);
        BasicUtils.assertNotNull("nodeName", nodeName);
        // The null check above comes first because matching a null name would throw
        // NullPointerException instead.
        if (!NODE_NAME.matcher(nodeName).matches()) {
            throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.APP_FILE_SYSTEM_PARAMS_INVALID_NODE_NAME,
                    nodeName));
        }
        // Relative paths resolve against the working directory, so with /work as the current
        // directory, "apps/../node" becomes /work/node. The other paths are kept as given.
        this.appInstallPath = appInstallPath.toAbsolutePath().normalize();
        this.appArchiveFile = appArchiveFile;
        this.nodeName = nodeName;
        this.svarsFile = svarsFile;
        this.svars = svars;
        this.bootstrap = bootstrap;
    }

    Path getAppInstallPath() {
        return appInstallPath;
    }

    Path getAppArchiveFile() {
        return appArchiveFile;
    }

    String getNodeName() {
        return nodeName;
    }

    Path getSvarsFile() {
        return svarsFile;
    }

    Properties getSvars() {
        return svars;
    }

    boolean isBootstrap() {
        return bootstrap;
    }
}

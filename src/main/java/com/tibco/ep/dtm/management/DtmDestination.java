/*
 * Names where an administration command runs, either a node name or null for the client itself.
 * Also holds the settings for reaching it: an optional authentication token and key and trust
 * store settings, all set after construction.
 */
package com.tibco.ep.dtm.management;

import com.tibco.ep.security.token.IToken;

import java.nio.file.Path;
import java.util.Optional;

/**
 * Where administration commands run: a node by name, or with no node the client itself.
 */
public class DtmDestination {

    /**
     * Null means the client-side commands. DtmCommand chooses its path by whether getNodeName is
     * present.
     */
    private final String nodeName;
    private final DtmContext context;
    /**
     * Null until set, and getAuthenticationToken returns it as an Optional.
     */
    private IToken authenticationToken;
    private boolean ignoreDefaultsFile;
    private Path truststore;
    private String truststorePassword;
    private Path keystore;
    private String keystorePassword;

    /**
     * A destination for the client-side commands.
     */
    public DtmDestination(DtmContext context) {
        this(null, context);
    }

    public DtmDestination(String nodeName, DtmContext context) {
        this.nodeName = nodeName;
        this.context = context;
    }

    public Optional<String> getNodeName() {
        // Wraps the nullable field, so a client destination yields an empty Optional rather than
        // null.
        return Optional.ofNullable(nodeName);
    }

    public DtmContext getContext() {
        return context;
    }

    public void setAuthenticationToken(IToken authenticationToken) {
        this.authenticationToken = authenticationToken;
    }

    public Optional<IToken> getAuthenticationToken() {
        return Optional.ofNullable(authenticationToken);
    }

    public void setIgnoreDefaultsFile(boolean ignoreDefaultsFile) {
        this.ignoreDefaultsFile = ignoreDefaultsFile;
    }

    public void setTruststore(Path truststore) {
        this.truststore = truststore;
    }

    public void setTruststorePassword(String truststorePassword) {
        this.truststorePassword = truststorePassword;
    }

    public void setKeystore(Path keystore) {
        this.keystore = keystore;
    }

    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }
}

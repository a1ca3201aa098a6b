/*
 * Web server settings for a node; the OpenID Connect realm is read from a JVM system property on
 * every call rather than stored, so setting that property later changes the result.
 */
package com.tibco.ep.dtm.webserver.delegate;

import com.kabira.platform.LockMode;

import java.util.Optional;

/**
 * The web server settings of a node.
 */
public class WebServer {

    /** The system property naming the OpenID Connect realm the web server signs users in with. */
    public static final String OIDC_REALM_NAME_PROPERTY = "com.tibco.ep.dtm.webserver.oidcRealm";

    private final String nodeName;

    private WebServer(String nodeName) {
        this.nodeName = nodeName;
    }

    public static WebServer getWebServer(String nodeName, LockMode lockMode) {
        return new WebServer(nodeName);
    }

    /**
     * @return the realm name the node was given, if any
     */
    public Optional<String> getOIDCRealmName() {
        // An unset property gives an empty Optional.
        return Optional.ofNullable(System.getProperty(OIDC_REALM_NAME_PROPERTY));
    }

    @Override
    public String toString() {
        // An unset realm is shown as an empty string.
        return "WebServer {nodeName=" + nodeName + ", oidcRealmName=" + getOIDCRealmName().orElse("") + "}";
    }
}

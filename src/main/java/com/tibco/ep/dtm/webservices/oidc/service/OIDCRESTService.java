/*
 * Forwards the OIDC REST operations (listing providers, starting the authorization flow, handling
 * the callback) to the OIDCRealm that the Shiro realm registry holds under a configured name. The
 * constructor fills two static caches: the realm name, read from this node's web server record,
 * and the web server address, read from the delegate. Each is filled in its own transaction, and
 * only while it is still null, so later instances reuse both. The callback URI passed to the realm
 * on initiate is built from the cached address, so construction must come before any request
 * method.
 */
package com.tibco.ep.dtm.webservices.oidc.service;

import com.kabira.platform.LockMode;
import com.kabira.platform.Transaction;
import com.tibco.ep.dtm.webserver.delegate.WebServer;
import com.tibco.ep.dtm.webserver.delegate.WebServerDelegate;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.realm.ShiroRealmRegistry;
import com.tibco.ep.security.realm.oidc.OIDCRealm;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the implementation of the OIDCRESTService API.
 */
public final class OIDCRESTService {

    /**
     * Shared by all instances and set once by getWebServerAddress; it is the prefix of every
     * callback URI.
     */
    private static String webServerAddress;
    private static String oidcRealmName;

    private final static Logger LOGGER = LoggerFactory.getLogger(OIDCRESTService.class);

    public OIDCRESTService() {
        getOIDCRealmName();
        getWebServerAddress();
    }

    public String getCallbackURI() {
        // An address A gives A/oidc/v1/callback, the path of the REST callback endpoint.
        return String.format("%s/%s%s/%s", webServerAddress, "oidc",
                "/v1", "callback");
    }

    public Response getProviders() {
        return getRealm().onGetProviders();
    }

    public Response initiate(String provider, HttpServletRequest request, String redirectURL) {
        return getRealm().onOIDCInitiate(provider, request, redirectURL, Optional.of(getCallbackURI()));
    }

    public Response callback(String state) {
        return getRealm().onOIDCCallback(state, null);
    }

    private OIDCRealm getRealm() {
        assert oidcRealmName != null;
        try {
            // The realm is looked up again on every request; only its name is cached.
            return (OIDCRealm) ShiroRealmRegistry.getInstance().getRealm(oidcRealmName, OIDCRealm.class);
        } catch (SecurityRuntimeException e) {
            assert false :
                    String.format("should not reach here, error be handled in web server, but get %s", e.getMessage());

            // With assertions disabled, a failed lookup reaches the client as an HTTP 500 whose
            // body is the exception message.
            throw new WebApplicationException(
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build());
        }
    }

    private void getWebServerAddress() {
        // Only the first construction opens a transaction; later ones find the address already
        // set.
        if (webServerAddress == null) {
            new Transaction("Getting web server URL") {

                @Override
                public void run() {
                    WebServerDelegate webServerDelegate = WebServerDelegate.getWebServerDelegate();
                    assert webServerDelegate != null;
                    webServerAddress = webServerDelegate.getAddress();
                }
            }.execute();
        }
    }

    private void getOIDCRealmName() {
        if (oidcRealmName == null) {
            new Transaction("Getting OpenID Connection realm name") {

                @Override
                public void run() {
                    // The record is read for the node named by the com.kabira.platform.node.name
                    // system property, under a read lock.
                    WebServer webServer = WebServer.getWebServer(System.getProperty("com.kabira.platform.node.name"),
                            LockMode.READLOCK);

                    assert webServer.getOIDCRealmName().isPresent() : webServer;
                    oidcRealmName = webServer.getOIDCRealmName().get();
                }
            }.execute();
        }
    }
}

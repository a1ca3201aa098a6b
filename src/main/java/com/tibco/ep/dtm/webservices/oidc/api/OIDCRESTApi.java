package com.tibco.ep.dtm.webservices.oidc.api;

import com.tibco.ep.dtm.webservices.oidc.service.OIDCRESTService;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * The handler for all {@code OIDCRESTApi} API's
 */
@Path("/")
public class OIDCRESTApi {

    static final String CONTEXT_PROVIDERS = "/providers";
    static final String CONTEXT_INITIATE = "/initiate";
    private static final String PARAMETER_PROVIDER = "provider";
    static final String PARAMETER_REDIRECT = "redirect-url";
    static final String PARAMETER_STATE = "state";

    /**
     * Resolves to "/helpui?name=oidc", a relative URI outside the /oidc tree, so the client
     * resolves it against the request URL.
     */
    static final String REDIRECTION_URL =
            String.format("%s?name=%s", "/helpui", "oidc");

    public static final String CONTEXT_VERSION_NUMBER_V1 = "/v1";

    /**
     * Used to read the provider registry
     * 
     * @return the response of the OIDC realm listing the providers
     */
    @GET
    @Path(CONTEXT_VERSION_NUMBER_V1 + CONTEXT_PROVIDERS)
    public Response getProviders() {
        // A new service per request costs little after the first one, because its constructor
        // fills the realm name and web server address into static fields once.
        OIDCRESTService oidcRestService = new OIDCRESTService();
        return oidcRestService.getProviders();
    }

    /**
     * Initiates the authorization flow for the specified provider.
     * 
     * <p>
     * The provider to use is specified using the <code>provider</code> path parameter.
     * 
     * GET: {webserver}/oidc/v1/initiate/{provider}
     * 
     * {provider} is the name of the registered provider.
     * 
     * @param provider
     *            the registered provider
     * @param redirectURL
     *            URL to return to after the authorization flow completes.
     * @param request
     *            the incoming request
     * @return the response of the OIDC realm for the initiate request
     */
    @GET
    @Path(CONTEXT_VERSION_NUMBER_V1 + CONTEXT_INITIATE + "/{" + PARAMETER_PROVIDER + "}")
    public Response initiate(@PathParam(PARAMETER_PROVIDER)
    String provider, @QueryParam(PARAMETER_REDIRECT)
    String redirectURL, @Context
    HttpServletRequest request) {
        // redirectURL is null when the redirect-url query parameter is absent, and it is passed on
        // unchanged.
        OIDCRESTService oidcRestService = new OIDCRESTService();
        return oidcRestService.initiate(provider, request, redirectURL);
    }

    /**
     * The provider uses this endpoint to call back after authorization.
     * 
     * GET: {webserver}/oidc/v1/callback
     * 
     * @param state
     *            the state returned by the provider
     * @return response of the OIDC realm for the callback
     */
    @GET
    @Path(CONTEXT_VERSION_NUMBER_V1 + "/callback")
    public Response callback(@QueryParam(PARAMETER_STATE)
    String state) {
        OIDCRESTService oidcRestService = new OIDCRESTService();
        return oidcRestService.callback(state);
    }

    /**
     * Redirect to the OpenID Connect help welcome page
     * 
     * @return response {@link Response}
     */
    @GET
    public Response redirectToHelpUIPage() {
        // Handles the bare root path. The /v1 method below returns the same redirect.
        return createRedirectResponse();
    }

    /**
     * Redirects the version URL to the OpenID Connect help welcome page
     * 
     * @return response {@link Response}
     */
    @GET
    @Path(CONTEXT_VERSION_NUMBER_V1)
    public Response redirectToHelpUIPageFromVersionURL() {
        return createRedirectResponse();
    }

    private Response createRedirectResponse() {
        URI redirectionURI;
        try {
            // REDIRECTION_URL is valid URI syntax, so this throws only if that constant is edited
            // into malformed syntax.
            redirectionURI = new URI(REDIRECTION_URL);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e.getMessage());
        }

        // This sends 303 See Other, so the browser follows with a GET whatever the original method
        // was.
        return Response.seeOther(redirectionURI).build();
    }
}

// Stand-in for the security service's OpenID Connect realm (a sign-in service is not rebuilt). Its
// providers come from the setting com.tibco.ep.security.oidc.providers, as
// name=authorizationAddress pairs separated by commas; it redirects to a provider with a fresh
// state and back to the caller's address when the provider returns that state.
package com.tibco.ep.security.realm.oidc;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class OIDCRealm
{
    private final String m_name;
    private final Map<String, String> m_redirects = new ConcurrentHashMap<>();

    public OIDCRealm(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    private static Map<String, String> providers()
    {
        Map<String, String> providers = new LinkedHashMap<>();
        for (String pair : System.getProperty("com.tibco.ep.security.oidc.providers", "").split(","))
        {
            int equals = pair.indexOf('=');
            if (equals > 0)
            {
                providers.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
            }
        }
        return providers;
    }

    public Response onGetProviders()
    {
        StringBuilder json = new StringBuilder("[");
        for (String name : providers().keySet())
        {
            json.append(json.length() > 1 ? "," : "").append('"').append(name.replace("\"", "\\\"")).append('"');
        }
        return Response.ok(json.append(']').toString(), MediaType.APPLICATION_JSON).build();
    }

    public Response onOIDCInitiate(String provider, HttpServletRequest request, String redirectURL,
        Optional<String> callbackURI)
    {
        String authorization = providers().get(provider);
        if (authorization == null)
        {
            return Response.status(Response.Status.BAD_REQUEST).entity("Unknown provider: " + provider).build();
        }
        if (redirectURL == null)
        {
            return Response.status(Response.Status.BAD_REQUEST).entity("Missing redirect-url").build();
        }
        String state = UUID.randomUUID().toString();
        m_redirects.put(state, redirectURL);
        String location = authorization + (authorization.contains("?") ? "&" : "?") + "response_type=code&state=" + state
            + callbackURI.map(uri -> "&redirect_uri=" + URLEncoder.encode(uri, StandardCharsets.UTF_8)).orElse("");
        return Response.seeOther(URI.create(location)).build();
    }

    public Response onOIDCCallback(String state, String code)
    {
        String redirectURL = state == null ? null : m_redirects.remove(state);
        if (redirectURL == null)
        {
            return Response.status(Response.Status.BAD_REQUEST).entity("Unknown state: " + state).build();
        }
        return Response.seeOther(URI.create(redirectURL)).build();
    }
}

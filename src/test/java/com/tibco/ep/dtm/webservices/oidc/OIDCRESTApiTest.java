/*
 * Starts one web server delegate for the whole class, with an OIDC realm and two providers set as
 * system properties, then calls its OIDC REST endpoints over real HTTP. The sign-in test goes from
 * the provider list to initiate to callback, and reuses the state it reads from the initiate
 * redirect. The second test changes the realm property while the server runs and checks the error
 * answer. Both tests share the server and the process-wide system properties.
 */
package com.tibco.ep.dtm.webservices.oidc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.ep.dtm.webserver.delegate.WebServer;
import com.tibco.ep.dtm.webserver.delegate.WebServerDelegate;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OIDCRESTApiTest {

    /**
     * HttpClient.newHttpClient does not follow redirects by default, so each 303 and its Location
     * header reach the assertions.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        System.setProperty(WebServer.OIDC_REALM_NAME_PROPERTY, "oidc");
        // Providers are comma-separated name=URL pairs, and the list endpoint is expected to
        // return their names in this order.
        System.setProperty("com.tibco.ep.security.oidc.providers", "corp=http://localhost:9/authorize,other=http://localhost:9/o");
        // Port 0 is passed here; get() builds URLs from getAddress(), and the callback pattern
        // accepts any port.
        WebServerDelegate.start(0);
    }

    @AfterAll
    static void stop() throws Exception {
        WebServerDelegate.stop();
        System.clearProperty("com.tibco.ep.security.oidc.realm");
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(WebServerDelegate.getWebServerDelegate().getAddress() + path))
            .build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void signsInThroughAProviderAndBack() throws Exception {
        HttpResponse<String> response = get("/oidc/v1/providers");
        assertEquals(200, response.statusCode());
        assertEquals("[\"corp\",\"other\"]", response.body());

        response = get("/oidc/v1/initiate/corp?redirect-url=http://localhost/app");
        assertEquals(303, response.statusCode());
        String location = response.headers().firstValue("Location").get();
        // Group 1 captures the state, made of hex digits and dashes. redirect_uri must be this
        // server's callback, URL-encoded, and the URL must start with the authorize address given
        // for corp.
        Matcher state = Pattern.compile("^http://localhost:9/authorize\\?response_type=code&state=([-0-9a-f]+)&redirect_uri="
            + "http%3A%2F%2Flocalhost%3A\\d+%2Foidc%2Fv1%2Fcallback$").matcher(location);
        assertTrue(state.matches(), location);

        // The callback gets only the state it was given, with no code, and must redirect to the
        // redirect-url passed at initiate.
        response = get("/oidc/v1/callback?state=" + state.group(1));
        assertEquals(303, response.statusCode());
        assertEquals("http://localhost/app", response.headers().firstValue("Location").get());

        // a state is good once
        response = get("/oidc/v1/callback?state=" + state.group(1));
        assertEquals(400, response.statusCode());
        // After the sign-in above, the base path also answers with a redirect.
        assertEquals(303, get("/oidc/v1").statusCode());
    }

    @Test
    void answersA500WhenTheRealmIsNotRegistered() throws Exception {
        System.setProperty("com.tibco.ep.security.oidc.realm", "another");
        try {
            HttpResponse<String> response = get("/oidc/v1/providers");
            assertEquals(500, response.statusCode());
            // The message names the realm oidc, not the value just set.
            assertEquals("No realm named oidc of type OIDCRealm", response.body());
        } finally {
            // The property is cleared in finally, so a failed assertion still leaves it unset for
            // later tests.
            System.clearProperty("com.tibco.ep.security.oidc.realm");
        }
    }
}

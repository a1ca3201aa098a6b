/*
 * Registers a counter and a meter, starts the web server, and reads the metrics REST endpoints
 * over HTTP with the JDK client, parsing the bodies with Jackson. Registration and server start
 * happen once before all tests and are undone after them, so each test sees the same two metrics
 * with the "rest." prefix. The tests cover listing by prefix and type, reading one metric by name,
 * JSON 404 error bodies, and 303 redirects from the bare paths to the help page.
 */
package com.tibco.ep.dtm.webservices.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tibco.ep.dtm.metrics.api.ICounter;
import com.tibco.ep.dtm.metrics.api.IMeter;
import com.tibco.ep.dtm.metrics.api.Registry;
import com.tibco.ep.dtm.webserver.delegate.WebServerDelegate;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MetricRESTApiTest {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @BeforeAll
    static void start() throws Exception {
        // The counter is incremented by 4 and the meter marked with 2 events; the listing test
        // reads the count back as 4.
        Registry.getInstance().register("rest.count", "requests", ICounter.builder()).increment(4);
        Registry.getInstance().register("rest.meter", "events", IMeter.builder()).markEvent(2);
        // Request URLs are built from the address the delegate reports, not from the number passed
        // here.
        WebServerDelegate.start(0);
    }

    @AfterAll
    static void stop() throws Exception {
        WebServerDelegate.stop();
        Registry.getInstance().unregister("rest.count");
        Registry.getInstance().unregister("rest.meter");
    }

    private static HttpResponse<String> get(String path) throws Exception {
        // A plain GET with the body read as a string. A default HttpClient does not follow
        // redirects, so the 303 status itself is seen.
        return CLIENT.send(HttpRequest.newBuilder(URI.create(WebServerDelegate.getWebServerDelegate().getAddress() + path))
            .build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void listsAndFiltersMetrics() throws Exception {
        HttpResponse<String> response = get("/metrics/v1/metrics?prefix=rest.");
        assertEquals(200, response.statusCode());
        JsonNode metrics = MAPPER.readTree(response.body());
        // The prefix "rest." matches exactly the two metrics registered above.
        assertEquals(2, metrics.size());
        assertEquals(4, metrics.get("rest.count").get("metric").get("count").asLong());

        // Adding type=METER narrows the listing to the meter alone.
        metrics = MAPPER.readTree(get("/metrics/v1/metrics?prefix=rest.&type=METER").body());
        assertEquals(1, metrics.size());
        assertEquals("events", metrics.get("rest.meter").get("description").asText());
    }

    @Test
    void readsOneMetricByName() throws Exception {
        HttpResponse<String> response = get("/metrics/v1/metrics/rest.count");
        assertEquals(200, response.statusCode());
        JsonNode metric = MAPPER.readTree(response.body());
        assertEquals("COUNTER", metric.get("type").asText());
        // The timestamp is expected as a date, a time with milliseconds, and a numeric zone
        // offset.
        assertTrue(metric.get("lastUpdatedTimeStamp").asText().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}[+-]\\d{4}"));
    }

    @Test
    void answersNoneWithA404AndBarePathsWithA303() throws Exception {
        HttpResponse<String> response = get("/metrics/v1/metrics/none");
        assertEquals(404, response.statusCode());
        JsonNode error = MAPPER.readTree(response.body());
        assertEquals(404, error.get("responseCode").asInt());
        assertEquals("No metric found with name none", error.get("message").asText());

        response = get("/metrics/v1/metrics?prefix=none");
        assertEquals(404, response.statusCode());
        // With no type given, the message shows it as an empty quoted string.
        assertEquals("No metrics found with prefix 'none' and type ''", MAPPER.readTree(response.body()).get("message").asText());

        for (String path : new String[] { "/metrics", "/metrics/v1" }) {
            response = get(path);
            assertEquals(303, response.statusCode(), path);
            // Both bare paths redirect to the metrics help page.
            assertTrue(response.headers().firstValue("Location").get().endsWith("/helpui?name=metrics"));
        }
    }
}

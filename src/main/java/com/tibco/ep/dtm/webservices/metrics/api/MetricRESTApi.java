package com.tibco.ep.dtm.webservices.metrics.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.tibco.ep.dtm.metrics.api.MetricType;
import com.tibco.ep.dtm.metrics.dtm.MetricsMessageBundles;
import com.tibco.ep.dtm.webservices.metrics.MetricBean;
import com.tibco.ep.dtm.webservices.metrics.MetricErrorResponse;
import com.tibco.ep.dtm.webservices.metrics.MetricsService;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web Service API class for listing Metrics and metric information.
 * Returns metric information when the following endpoints are accessed:
 * <ul>
 * <li>{@code /v1/metrics}</li>
 * <li>{@code /v1/metrics/{name}}</li>
 * </ul>
 * The list endpoint optionally accepts the query parameters {@code prefix} and {@code type} to filter matches.
 * <p>Examples of resource paths:</p>
 * <ul>
 * <li>{@code /v1/metrics}</li>
 * <li>{@code /v1/metrics?prefix=sample-name}</li>
 * <li>{@code /v1/metrics?type=GAUGE}</li>
 * <li>{@code /v1/metrics?prefix=custom&type=COUNTER}</li>
 * </ul>
 * The results are returned in JSON format.
 * Accessing the root or the version path redirects to the help page: {@code /helpui?name=metrics}
 */
@Path("/")
public class MetricRESTApi {

    private static final Logger LOGGER = LoggerFactory.getLogger(MetricRESTApi.class);

    static final String CONTEXT_VERSION_NUMBER_V1 = "/v1";
    public static final String WEB_SERVICE_METRICS = "metrics";
    static final String PARAMETER_TYPE = "type";
    private static final String PARAMETER_NAME = "name";
    static final String PARAMETER_PREFIX = "prefix";

    /**
     * This resolves to "/metrics/{name}". With the version prefix the full path is
     * "/v1/metrics/{name}".
     */
    private static final String CONTEXT_METRICS_NAME = "/" + WEB_SERVICE_METRICS + "/{" + PARAMETER_NAME + "}";
    /**
     * This evaluates to "/helpui?name=metrics".
     */
    static final String REDIRECTION_URL = String.format("%s?%s=%s", "/helpui", PARAMETER_NAME, WEB_SERVICE_METRICS);

    private final MetricsService metricsService = new MetricsService();
    /**
     * findAndAddModules registers the Jackson modules found on the classpath, such as java.time
     * support. With WRITE_DATES_AS_TIMESTAMPS off, dates are written as text rather than numbers.
     * MetricBean's getters already return its timestamps as formatted strings.
     */
    private final ObjectMapper mapper = JsonMapper.builder()
            .findAndAddModules()
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
            .build();

    /**
     * Returns metric information for the name.
     * <p>Example resource path: {@code /v1/metrics/example}</p>
     * <p>Example response:</p>
     * <pre>
     * {
     *   "name" : "example",
     *   "type" : "GAUGE",
     *   "description" : "description #1",
     *   "lastUpdatedTimeStamp" : "2019-12-12 17:16:17.731+0200",
     *   "lastResetTimeStamp" : "2019-12-12 17:16:17.731+0200",
     *   "metric" : {
     *     "value"  : "1808572934"
     *   }
     * }
     * </pre>
     *
     * @param name the name of the metric
     * @return the matching metric. Or non-200 response if not found.
     */
    @GET
    @Path(CONTEXT_VERSION_NUMBER_V1 + CONTEXT_METRICS_NAME)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMetric(@PathParam(PARAMETER_NAME) String name) {

        // An unknown name gives a 404 whose body is a JSON MetricErrorResponse rather than an
        // empty body.
        Optional<MetricBean> metricInfo = metricsService.getMetric(name);
        if (metricInfo.isPresent()) {
            return Response.ok(toJsonString(metricInfo.get())).build();
        } else {
            return Response.status(Response.Status.NOT_FOUND).
                    entity(toJsonString(new MetricErrorResponse(Response.Status.NOT_FOUND, MessageFormat.format(MetricsMessageBundles.NO_METRIC_FOUND_ERROR, name)))).
                    build();
        }
    }

    /**
     * Returns all the metrics information that match the given parameters.
     * If no parameter is supplied, returns the information about all metrics.
     *
     * @param type   {@link MetricType} used to list only the matching types of metrics
     * @param prefix String used to filter which metrics are chosen for listing
     * @return a Response containing all the metrics matching the given parameter(s).
     * In case no metrics with the specified parameters are found, an informative message is returned
     * instead of metrics.
     * <p>Examples of resource paths:</p>
     * <ul>
     * <li>{@code /v1/metrics}</li>
     * <li>{@code /v1/metrics?type=GAUGE}</li>
     * <li>{@code /v1/metrics?prefix=sample-counter}</li>
     * <li>{@code /v1/metrics?type=GAUGE&prefix=sample-counter}</li>
     * </ul>
     */
    @GET
    @Path(CONTEXT_VERSION_NUMBER_V1 + "/" + WEB_SERVICE_METRICS)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMetrics(@QueryParam(PARAMETER_PREFIX) String prefix,
                               @QueryParam(PARAMETER_TYPE) MetricType type) {

        // A missing query parameter arrives as null and becomes an empty Optional. A type value
        // that is not a MetricType constant fails parameter conversion, so this method is not
        // reached.
        Map<String, MetricBean> metricsMap = metricsService.getMetrics(Optional.ofNullable(prefix), Optional.ofNullable(type));
        // An empty result is reported as 404 with an error body, not as an empty JSON object.
        if (metricsMap.size() != 0) {
            return Response.ok(toJsonString(metricsMap)).build();
        } else {
            return Response.status(Response.Status.NOT_FOUND).
                    entity(toJsonString(new MetricErrorResponse(Response.Status.NOT_FOUND,
                            MessageFormat.format(MetricsMessageBundles.NO_METRIC_FOUND_PREFIX_TYPE_ERROR, prefix == null ? "" : prefix, type == null ? "" : type.name())))).
                    build();
        }
    }

    /**
     * Redirects to the HELP UI for this service.
     *
     * @return A redirection response to the HELP UI
     */
    @GET
    public Response redirectToHelpUIPage() {
        // With no method-level @Path, this method answers the class path "/" itself.
        return createRedirectResponse();
    }

    /**
     * Redirects to the HELP UI for this service.
     *
     * @return A redirection response to the HELP UI.
     */
    @GET
    @Path(CONTEXT_VERSION_NUMBER_V1)
    public Response redirectToHelpUIPageFromVersionURL() {
        return createRedirectResponse();
    }

    /**
     * seeOther sends 303, so the client fetches the help page with GET.
     */
    private Response createRedirectResponse() {

        URI redirectionURI;
        try {
            redirectionURI = new URI(REDIRECTION_URL);
        } catch (URISyntaxException e) {
            // this should never happen since the URL is well known and correct
            throw new IllegalStateException(e.getMessage());
        }

        return Response.
                seeOther(redirectionURI).
                build();
    }

    /**
     * If serialization fails, a warning is logged and "" is returned. The response keeps its
     * status, such as 200 or 404, but its body is empty.
     */
    private String toJsonString(final Object object) {
        String result = "";
        try {
            result = mapper.writeValueAsString(object);
        } catch (final JsonProcessingException e) {
            LOGGER.warn("Cannot encode to JSON: " + object, e);
        }
        return result;
    }

}

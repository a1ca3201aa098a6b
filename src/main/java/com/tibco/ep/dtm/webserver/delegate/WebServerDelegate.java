/*
 * Runs one Jetty server bound to localhost that hosts a Jersey servlet container for each REST API
 * class, under /metrics and /oidc. A static field holds the running instance. start, stop and
 * getWebServerDelegate synchronize on the class so they all see that field consistently, and
 * getAddress reports the port that was actually bound.
 */
package com.tibco.ep.dtm.webserver.delegate;

import com.tibco.ep.dtm.webservices.metrics.api.MetricRESTApi;
import com.tibco.ep.dtm.webservices.oidc.api.OIDCRESTApi;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * The node's web server on localhost, serving the REST services: metrics at /metrics and OpenID
 * Connect at /oidc.
 */
public final class WebServerDelegate {

    private static WebServerDelegate delegate;

    private final Server server;

    private WebServerDelegate(Server server) {
        this.server = server;
    }

    /**
     * @return the running web server, or null when none runs
     */
    public static synchronized WebServerDelegate getWebServerDelegate() {
        return delegate;
    }

    /**
     * Starts the web server on a port of localhost; 0 takes a free one.
     */
    public static synchronized void start(int port) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Binding to localhost accepts connections only from the same machine.
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig(MetricRESTApi.class))),
                "/metrics/*");
        context.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig(OIDCRESTApi.class))), "/oidc/*");
        server.setHandler(context);
        // server.start() binds the port and throws if it cannot, so the delegate is recorded only
        // after a successful start.
        server.start();
        delegate = new WebServerDelegate(server);
    }

    public static synchronized void stop() throws Exception {
        if (delegate != null) {
            // Calling stop when nothing runs does nothing; afterwards getWebServerDelegate returns
            // null.
            delegate.server.stop();
            delegate = null;
        }
    }

    /**
     * @return the web server's address, as http://localhost:port
     */
    public String getAddress() {
        // getLocalPort returns the bound port, so after a start with port 0 the address shows the
        // port the system picked, e.g. 54321 rather than 0.
        return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }
}

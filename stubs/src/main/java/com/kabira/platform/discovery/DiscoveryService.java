// Stand-in for the runtime's node discovery service: keeps the registered bridges and whether
// discovery runs.
package com.kabira.platform.discovery;

import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DiscoveryService
{
    /**
     * A source of the other nodes' addresses that discovery asks.
     */
    public interface Bridge
    {
        void stop();
    }

    public static class DiscoveryException extends Exception
    {
        public DiscoveryException(String message)
        {
            super(message);
        }
    }

    private static final Logger s_logger = LoggerFactory.getLogger("com.tibco.ep.dtm.communication.discovery");
    private static final List<Bridge> s_bridges = new ArrayList<>();
    private static boolean s_running;

    private DiscoveryService()
    {
    }

    public static synchronized void registerBridge(Bridge bridge) throws DiscoveryException
    {
        if (s_bridges.contains(bridge))
        {
            throw new DiscoveryException("Discovery bridge already registered");
        }
        s_bridges.add(bridge);
        s_logger.debug("Discovery bridge {} registered", bridge);
    }

    public static synchronized void unregisterBridge(Bridge bridge)
    {
        s_bridges.remove(bridge);
        s_logger.debug("Discovery bridge {} unregistered", bridge);
    }

    public static synchronized void start() throws DiscoveryException
    {
        if (s_bridges.isEmpty())
        {
            throw new DiscoveryException("No discovery bridge registered");
        }
        // Starting only sets a flag in this stub and asks no bridge for anything, unlike the
        // runtime, which starts discovering other nodes.
        s_running = true;
        s_logger.debug("Node discovery started");
    }

    public static synchronized void stopping()
    {
        s_running = false;
        s_logger.debug("Node discovery stopped");
    }

    public static synchronized List<Bridge> getBridges()
    {
        return new ArrayList<>(s_bridges);
    }

    public static synchronized boolean isRunning()
    {
        return s_running;
    }
}

// Stand-in for the Kubernetes discovery bridge: the Kubernetes API cannot be had, so it holds only
// the process-wide cache of this node's view, started and stopped by the discovery component.
package com.tibco.ep.dtm.discovery;

import com.kabira.platform.discovery.DiscoveryService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KubernetesBridge implements DiscoveryService.Bridge
{
    private static final Logger LOGGER = LoggerFactory.getLogger(KubernetesBridge.class);

    private static boolean s_cacheRunning;
    private static String s_cacheNodeName;

    public static synchronized void initializeK8sCache(String nodeName)
    {
        s_cacheRunning = true;
        s_cacheNodeName = nodeName;
        LOGGER.debug("Kubernetes cache started for node {}", nodeName);
    }

    public static synchronized void stopK8sCache()
    {
        s_cacheRunning = false;
        s_cacheNodeName = null;
        LOGGER.debug("Kubernetes cache stopped");
    }

    public static synchronized boolean isCacheRunning()
    {
        return s_cacheRunning;
    }

    public static synchronized String getCacheNodeName()
    {
        return s_cacheNodeName;
    }

    @Override
    public void stop()
    {
        LOGGER.debug("Kubernetes bridge stopped");
    }
}

/*
 * Hooks node discovery into the component lifecycle. Before configuration, the engine name picks
 * one of two start-up paths, and after configuration, termination undoes what was started. The
 * administration engine starts the shared Kubernetes cache, builds and registers a Kubernetes
 * bridge and starts the discovery service, while any other engine only starts the cache. Both
 * paths do nothing unless the discovery type is Kubernetes.
 */
package com.tibco.ep.dtm.administration.discovery;

import ch.qos.logback.classic.Level;

import com.kabira.platform.component.ComponentException;
import com.kabira.platform.component.Notifier;
import com.kabira.platform.discovery.DiscoveryService;
import com.tibco.ep.dtm.discovery.KubernetesBridge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EP component notifier for customized node discovery.
 */
final class ComponentNotifier extends Notifier {
   private static final Logger LOGGER = LoggerFactory.getLogger(ComponentNotifier.class);

   /**
    * Set only on the administration engine path with Kubernetes discovery on, and null otherwise,
    * which tells termination whether a bridge must be stopped and unregistered.
    */
   private KubernetesBridge m_bridge;

   @Override
   protected void preConfigurationInitialize() throws ComponentException {
      if (System.getProperty("com.kabira.platform.engine.name").equals("System::administration")) {
         administrationEngineInitialize();
      } else {
         applicationEngineInitialize();
      }
   }

   private void administrationEngineInitialize() throws ComponentException {
      debugLoggingCheck();
      if (!kubernetesDiscovery()) {
         LOGGER.debug("Skipping Kubernetes discovery initialization");
         return;
      }
      final String nodeName = System.getProperty("com.kabira.platform.node.name");
      // The cache is initialized with this node's name before the bridge exists, and the service
      // starts only after the bridge is registered.
      try {
         LOGGER.debug("Creating and registering DiscoveryBridge");
         KubernetesBridge.initializeK8sCache(nodeName);
         m_bridge = new KubernetesBridge();
         DiscoveryService.registerBridge(m_bridge);
         LOGGER.debug("Starting node discovery service");
         DiscoveryService.start();
      } catch (final DiscoveryService.DiscoveryException ex) {
         throw new ComponentException(ex.getMessage());
      }
   }

   private void applicationEngineInitialize() {
      // applications do not need to complete node autodiscovery
      // applications only start the shared Kubernetes cache
      if (!kubernetesDiscovery()) {
         return;
      }
      KubernetesBridge.initializeK8sCache(null);
   }

   @Override
   protected void postConfigurationTerminate() {
      // The cache is stopped on every engine that started it, while the bridge teardown below
      // applies only where a bridge was created.
      if (kubernetesDiscovery()) {
         KubernetesBridge.stopK8sCache();
      }
      if (m_bridge != null) {
         m_bridge.stop();
         DiscoveryService.unregisterBridge(m_bridge);
         DiscoveryService.stopping();
      }
   }

   /**
    * Enable discovery debug logging when bit 0x4000 is set in the SW_DEBUG environment variable
    */
   private void debugLoggingCheck() {
      final String swDebugValue = System.getenv("SW_DEBUG");
      if (null != swDebugValue) {
         // Integer.decode accepts decimal, 0x hex or leading-zero octal, so SW_DEBUG of 16384,
         // 0x4000 or 0x4001 all pass the mask, while 0x0001 gives 1 & 16384 = 0 and leaves log
         // levels unchanged.
         if (((Integer.decode(swDebugValue) & 16384) == 16384)) {
            /*
             * These levels are set to drive trace output
             */
            ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory
                  .getLogger("com.tibco.ep.dtm.administration.discovery");
            logger.setLevel(Level.DEBUG);
            logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("com.tibco.ep.dtm.discovery");
            logger.setLevel(Level.DEBUG);
            logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("com.tibco.ep.dtm.communication.discovery");
            logger.setLevel(Level.TRACE);
         }
      }
   }

   /**
    * @return true if Kubernetes node discovery is enabled
    */
   private boolean kubernetesDiscovery() {
      // The match is exact and case-sensitive, so a type of "k8s" leaves Kubernetes discovery off.
      return System.getProperty("com.tibco.ep.dtm.discovery.type").equals("K8s");
   }
}

/*
 * Turns activated, replaced and deactivated configuration versions into runtime objects: data
 * mappers, custom quorum notifiers and routers from fragment definitions, and execution settings,
 * node types and data distribution policies from application definitions. A version passes through
 * auditActivate or auditReplace first, which reject names already defined at runtime and
 * duplicated mapper classes. Then activated builds or updates the runtime objects, deactivated
 * deletes them, and replaced deactivates the outgoing version before activating the incoming one.
 * Only one instance exists, found through the unique ByName key with the fixed name "Notifier".
 * The field m_replacing is shared between auditReplace and auditActivate for the length of one
 * audit.
 */
package com.tibco.ep.dtm.configuration.application;

import com.kabira.internal.Pinned;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.ConfigurationListener;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.dtm.configuration.hocon.parser.Notifier;
import com.tibco.ep.dtm.ha.HighAvailabilityException;
import com.tibco.ep.dtm.tunable.DistributionAPI;

import java.util.HashSet;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration objects and configurations notifier.
 *
 */
@Key(name = "ByName", fields = "name", unique = true)
public class ConfigurationNotifier extends Notifier
{
    /**
     * Name of the node type that activated adds to an application definition when it is missing,
     * and that deactivated removes again.
     */
    static final String DEFAULT_NODE_TYPE = "default";

    /**
     * Shared by all instances; used for the debug trace of each version event and for
     * HighAvailabilityException messages from policy activation.
     */
    private static final Logger logger = LoggerFactory.getLogger(ConfigurationNotifier.class);

    /**
     * Key field of the unique ByName index; getOrCreate and get always query it with the value of
     * key, so it holds "Notifier" for the instance they return.
     */
    public final String name;
    
    /**
     * Fixed key value that makes ByName resolve to a single object, which gives getOrCreate and
     * get their singleton behaviour.
     */
    private static final String key = "Notifier";

    /**
     * Format with the mapper name; thrown by auditActivate when a runtime mapper of that name
     * already exists and the version being replaced does not define it.
     */
    static final String ERROR_MAPPER_ALREADY_DEFINED     = "Mapper '%s' has already been defined";
    /**
     * Format with the duplicated class name and the array name, for example
     * "distributedHashDataMappers", when two entries of one mapper array share a class.
     */
    static final String ERROR_DUPLICATE_CLASS            = "Mapper class '%s' is duplicated in '%s'";
    /**
     * Format with the class name and both array names, for example "customDataMappers" and
     * "roundRobinDataMappers", when the same class appears in two arrays of one mapper.
     */
    static final String ERROR_DUPLICATE_CLASS2           = "Mapper class '%s' is duplicated in '%s' and '%s'";
    /**
     * Format with the quorum notifier name; thrown like ERROR_MAPPER_ALREADY_DEFINED, but for
     * custom quorum notifiers.
     */
    static final String ERROR_QUORUM_ALREADY_DEFINED     = "Quorum '%s' has already been defined";
    /**
     * Format with the router name; thrown like ERROR_MAPPER_ALREADY_DEFINED, but for routers.
     */
    static final String ERROR_ROUTER_ALREADY_DEFINED     = "Router '%s' has already been defined";
    /**
     * Format with the mapper name first and the policy name second, matching the argument order at
     * the throw in auditActivate.
     */
    static final String ERROR_MAPPER_UNDEFINED           = "Mapper '%s' in policy '%s' has not been defined";
    
    /**
     * Constructor.
     * @param name Key
     */
    public ConfigurationNotifier(@KeyField(fieldName = "name") String name)
    {
        // The package name of this class and the catch-up option are handed to the Notifier
        // superclass, which decides what they select.
        super(ConfigurationNotifier.class.getPackage().getName(), 
                ConfigurationListener.ActivatedCatchup.DoNotNotifyForCurrentActiveVersions);
        // Set from the key field value; through getOrCreate this is always key.
        this.name = name;
    }
    
    /**
     * Get or create the singleton instance of this class 
     * @return the configuration notifier
     */
    public static ConfigurationNotifier getOrCreate()
    {
        // Each call builds a fresh query on the unique ByName index and looks for the object whose
        // name equals key.
        KeyManager<ConfigurationNotifier> manager = new KeyManager<>();
        KeyQuery<ConfigurationNotifier> query = manager.createKeyQuery(ConfigurationNotifier.class, "ByName");
        KeyFieldValueList fields = new KeyFieldValueList();
        fields.add("name", ConfigurationNotifier.key);
        query.defineQuery(fields);
        // Creates the object when none matches, so repeated calls return the same singleton; the
        // lookup takes no lock (NOLOCK).
        return query.getOrCreateSingleResult(LockMode.NOLOCK, null);
    }

    /**
     * Get the singleton instance of this class
     * @param lock KeyQuery lock mode
     * @return the configuration notifier
     */
    static ConfigurationNotifier get(LockMode lock)
    {
        // Same lookup as getOrCreate, but the caller chooses the lock mode.
        KeyManager<ConfigurationNotifier> manager = new KeyManager<>();
        KeyQuery<ConfigurationNotifier> query = 
                manager.createKeyQuery(ConfigurationNotifier.class, "ByName");
        KeyFieldValueList fields = new KeyFieldValueList();
        fields.add("name", ConfigurationNotifier.key);
        query.defineQuery(fields);
        // Also uses getOrCreateSingleResult, so it creates the singleton when it is missing rather
        // than returning null.
        return query.getOrCreateSingleResult(lock, null);
    }
    
    /**
     * Check if distribution is running.
     * @return true if distribution is running, whitebox test may override it
     */
    private boolean isDistributionRunning()
    {
        // While a whitebox value is set it replaces the DistributionAPI answer; activated uses
        // this to decide whether a new policy is activated at once.
        return m_whiteboxSet ? m_whiteBoxDistributionRunning : DistributionAPI.isDistributionRunning();
    }
    
    /**
     * Whitebox testing only, force activation.
     * @param running set false if we are stopping distribution
     */
    void whiteboxSetDistributionRunning(boolean running)
    {
        // The flag makes isDistributionRunning use the stored value instead of asking
        // DistributionAPI.
        m_whiteboxSet = true;
        m_whiteBoxDistributionRunning = running;
    }

    /**
     * Whitebox testing only, clear forced running so "ability to distribute" works.
     */
    void clearWhiteboxDistributionRunning()
    {
        // Clearing the flag returns the decision to DistributionAPI; the stored value goes back to
        // its initial true.
        m_whiteboxSet = false;
        m_whiteBoxDistributionRunning = true;
    }
    /**
     * True while a whitebox test overrides distribution state.
     */
    private boolean m_whiteboxSet = false;
    /**
     * Value reported by isDistributionRunning while m_whiteboxSet is true.
     */
    private boolean m_whiteBoxDistributionRunning = true;
    
    /**
     * When a configuration is activated create runtime objects for it.
     */
    @Pinned
    @Override
    public void activated(Version version)
    {
        // Entry point for a newly active version; each config is handled by its type, and configs
        // of any other type are skipped.
        logger.debug("Application definition " + version.getName() + " " + version.versionId + " activated");
        // Fragment definitions supply named mappers, quorum notifiers and routers; application
        // definitions supply execution settings and distribution policies.
        for (Config config : version.getConfigs())
        {
            if (config instanceof FragmentDefinition)
            {
                FragmentDefinition fragment = (FragmentDefinition)config;
                // The maps of a fragment may be null when the fragment does not define that kind
                // of object, so each is checked before iterating.
                if (fragment.dataMappers != null)
                {                    
                    for (String key : fragment.dataMappers.keySet())
                    {
                        DataMapper mapper = fragment.dataMappers.get(key);
                        // Looks the runtime mapper up by its configured name and creates it if
                        // absent, so a name seen again updates the existing object.
                        com.tibco.ep.dtm.configuration.runtime.DataMapper runtimeMapper = 
                            com.tibco.ep.dtm.configuration.runtime.DataMapper.getOrCreate(key);
                        
                        if (mapper.roundRobinDataMappers != null)
                        {
                            // The runtime array is replaced by a new one sized to the configured
                            // array; for example two configured round robin classes give two new
                            // runtime entries, each holding only className.
                            runtimeMapper.roundRobinDataMappers = 
                                new com.tibco.ep.dtm.configuration.runtime.RoundRobinDataMapper[mapper.roundRobinDataMappers.length];
                            for (int i = 0; i < mapper.roundRobinDataMappers.length; ++i)
                            {
                                runtimeMapper.roundRobinDataMappers[i] = 
                                        new com.tibco.ep.dtm.configuration.runtime.RoundRobinDataMapper();
                                runtimeMapper.roundRobinDataMappers[i].className = 
                                        mapper.roundRobinDataMappers[i].className;
                            }
                        }
                        
                        // Hash mappers copy className, key and field into new runtime entries, one
                        // per configured entry.
                        if (mapper.distributedHashDataMappers != null)
                        {
                            runtimeMapper.distributedHashDataMappers = 
                                new com.tibco.ep.dtm.configuration.runtime.DistributedHashDataMapper[mapper.distributedHashDataMappers.length];
                            for (int i = 0; i < mapper.distributedHashDataMappers.length; ++i)
                            {
                                runtimeMapper.distributedHashDataMappers[i] = 
                                    new com.tibco.ep.dtm.configuration.runtime.DistributedHashDataMapper();
                                runtimeMapper.distributedHashDataMappers[i].className = 
                                    mapper.distributedHashDataMappers[i].className;
                                runtimeMapper.distributedHashDataMappers[i].key = 
                                    mapper.distributedHashDataMappers[i].key;
                                runtimeMapper.distributedHashDataMappers[i].field = 
                                    mapper.distributedHashDataMappers[i].field;
                            }
                        }
       
                        // Custom mappers copy className, value and factoryClassName into new
                        // runtime entries, one per configured entry.
                        if (mapper.customDataMappers != null)
                        {
                            runtimeMapper.customDataMappers = 
                                new com.tibco.ep.dtm.configuration.runtime.CustomDataMapper[mapper.customDataMappers.length];
                            for (int i = 0; i < mapper.customDataMappers.length; ++i)
                            {
                                runtimeMapper.customDataMappers[i] = 
                                        new com.tibco.ep.dtm.configuration.runtime.CustomDataMapper();
                                runtimeMapper.customDataMappers[i].className = 
                                        mapper.customDataMappers[i].className;
                                runtimeMapper.customDataMappers[i].value = 
                                        mapper.customDataMappers[i].value;
                                runtimeMapper.customDataMappers[i].factoryClassName = 
                                        mapper.customDataMappers[i].factoryClassName;
                            }
                        }
                    } 
                }
                
                // Each quorum notifier name gets a runtime object, created when absent, whose
                // class name is overwritten.
                if (fragment.customQuorumNotifiers != null)
                {
                    for (String key : fragment.customQuorumNotifiers.keySet())
                    {
                        CustomQuorumNotifier quorum = fragment.customQuorumNotifiers.get(key);
                        com.tibco.ep.dtm.configuration.runtime.CustomQuorumNotifier runtimeQuorum = 
                            com.tibco.ep.dtm.configuration.runtime.CustomQuorumNotifier.getOrCreate(key);
                        runtimeQuorum.notifierClassName = quorum.notifierClassName;
                    }
                }
                
                // Each router name gets a runtime object, created when absent, whose class name is
                // overwritten.
                if (fragment.routers != null)
                {
                    for (String key : fragment.routers.keySet())
                    {
                        Router router = fragment.routers.get(key);
                        com.tibco.ep.dtm.configuration.runtime.Router runtimeRouter = 
                            com.tibco.ep.dtm.configuration.runtime.Router.getOrCreate(key);
                        runtimeRouter.className = router.className;
                        
                    }
                }
            }
            else if (config instanceof ApplicationDefinition)
            {
                // The asserts below state that the parser supplies execution, transaction and
                // dataTransport; they are only checked when assertions are enabled.
                ApplicationDefinition application = (ApplicationDefinition)config;
                assert application.execution != null : application;
                assert application.execution.transaction != null : application;
                assert application.execution.dataTransport != null : application;
                
                // Execution.getOrCreate takes no key, so all application definitions write into
                // the same runtime execution object.
                com.tibco.ep.dtm.configuration.runtime.Execution executionRuntime = 
                    com.tibco.ep.dtm.configuration.runtime.Execution.getOrCreate();
                // Transaction settings are kept in a child object that is created on the first
                // activation and overwritten in place afterwards.
                if (executionRuntime.transaction == null)
                {
                    executionRuntime.transaction = new com.tibco.ep.dtm.configuration.runtime.Transaction();
                }
                // Timeout, completed transaction count and maximum backoff are copied one to one.
                executionRuntime.transaction.timeoutSeconds = application.execution.transaction.timeoutSeconds;
                executionRuntime.transaction.numberCompletedTransactions = 
                    application.execution.transaction.numberCompletedTransactions;
                executionRuntime.transaction.maximumBackoffMilliseconds = 
                    application.execution.transaction.maximumBackoffMilliseconds;
                
                // The data transport child follows the same pattern: created once, then its six
                // settings are overwritten on each activation.
                if (executionRuntime.dataTransport == null)
                {
                    executionRuntime.dataTransport = new com.tibco.ep.dtm.configuration.runtime.DataTransport();
                }
                executionRuntime.dataTransport.keepAliveSendIntervalSeconds = 
                    application.execution.dataTransport.keepAliveSendIntervalSeconds;
                executionRuntime.dataTransport.nonResponseTimeoutSeconds = 
                    application.execution.dataTransport.nonResponseTimeoutSeconds;
                executionRuntime.dataTransport.deferredWritesEnabled = 
                    application.execution.dataTransport.deferredWritesEnabled;
                executionRuntime.dataTransport.nodeActiveTimeoutSeconds = 
                    application.execution.dataTransport.nodeActiveTimeoutSeconds;
                executionRuntime.dataTransport.tcpNoDelayEnabled = 
                    application.execution.dataTransport.tcpNoDelayEnabled;
                executionRuntime.dataTransport.maximumPDUSizeBytes = 
                    application.execution.dataTransport.maximumPDUSizeBytes;
                
                // create the default node type if it is not present
                if (application.execution.nodeTypes == null)
                {
                    // This changes the configuration object itself, so deactivated later finds the
                    // added default entry and deletes it.
                    application.execution.nodeTypes = new Map<NodeType> ();
                        
                }
                
                // For example, when only "fast" is configured, "default" is added with a plain
                // NodeType, and both names then get runtime node types below.
                if (application.execution.nodeTypes.get(DEFAULT_NODE_TYPE) == null)
                {
                    application.execution.nodeTypes.put(DEFAULT_NODE_TYPE, new  NodeType());
                        
                }
               // end create the default node type if it is not present

                if (application.execution.nodeTypes != null)
                {
                    // Every node type, including the default one, is mirrored into the runtime
                    // nodeTypes map under the same name.
                    for (String key : application.execution.nodeTypes.keySet())
                    {
                        NodeType nodeType = application.execution.nodeTypes.get(key);

                        // A NodeType is expected to arrive with sharedMemory and its three
                        // sections filled in, including the one created just above.
                        assert nodeType.sharedMemory != null : nodeType;
                        assert nodeType.sharedMemory.memoryThrottling != null : nodeType;
                        assert nodeType.sharedMemory.ipc != null : nodeType;
                        assert nodeType.sharedMemory.cacheFlush != null : nodeType;

                        // The runtime map is created lazily on the first node type; deactivated
                        // deletes it and sets the field back to null.
                        if (executionRuntime.nodeTypes == null)
                        {
                            executionRuntime.nodeTypes = 
                                new Map<com.tibco.ep.dtm.configuration.runtime.NodeType>();
                        }
                        // An existing runtime node type of the same name is reused, so activating
                        // it again overwrites its fields instead of adding a second entry.
                        com.tibco.ep.dtm.configuration.runtime.NodeType runtimeNodeType = 
                            executionRuntime.nodeTypes.get(key);
                        if (runtimeNodeType == null)
                        {
                            runtimeNodeType = new com.tibco.ep.dtm.configuration.runtime.NodeType();
                            executionRuntime.nodeTypes.put(key, runtimeNodeType);
                        }
                        // Five shared memory settings are flattened into fields of the runtime
                        // node type: throttling rate and threshold, IPC timeout, flush interval
                        // and maximum objects per type.
                        runtimeNodeType.checksPerSecond = nodeType.sharedMemory.memoryThrottling.checksPerSecond;
                        runtimeNodeType.thresholdPercentage = nodeType.sharedMemory.memoryThrottling.thresholdPercentage;
                        runtimeNodeType.noDestinationTimeoutSeconds = nodeType.sharedMemory.ipc.noDestinationTimeoutSeconds;
                        runtimeNodeType.flushIntervalSeconds = nodeType.sharedMemory.cacheFlush.flushIntervalSeconds;
                        runtimeNodeType.maximumObjectsPerType = nodeType.sharedMemory.cacheFlush.maximumObjectsPerType;
                    }
                }
                
                if (application.dataDistributionPolicies != null)
                {
                    // A HighAvailabilityException from one policy is only logged, so the other
                    // policies and the rest of the version are still activated.
                    for (String key : application.dataDistributionPolicies.keySet())
                    {
                        try
                        {
                            // The asserts state that both policy variants, both redundancy
                            // sections and the mapper list are present, whatever the policy type.
                            DataDistributionPolicy policy = application.dataDistributionPolicies.get(key);
                            assert policy.staticDataDistributionPolicy != null : policy;
                            assert policy.dynamicDataDistributionPolicy != null : policy;
                            assert policy.dynamicDataDistributionPolicy.primaryDataRedundancy != null : policy;
                            assert policy.dynamicDataDistributionPolicy.backupDataRedundancy != null : policy;
                            assert policy.dataMappers != null : policy;
                                                       
                            com.tibco.ep.dtm.configuration.runtime.DataDistributionPolicy.DistributionType type;
                            // The configuration enum is mapped onto the runtime enum; any type
                            // other than DYNAMIC is treated as STATIC, which the assert confirms.
                            if (policy.type == DataDistributionPolicy.DistributionType.DYNAMIC)
                            {
                                type = com.tibco.ep.dtm.configuration.runtime.DataDistributionPolicy.DistributionType.DYNAMIC;
                            }
                            else
                            {
                                assert policy.type == DataDistributionPolicy.DistributionType.STATIC;
                                type = com.tibco.ep.dtm.configuration.runtime.DataDistributionPolicy.DistributionType.STATIC;
                            }
                            // The common policy object is found or created by name with the mapper
                            // names, quorum notifiers, replication, locking, action and thread
                            // settings.
                            com.tibco.ep.dtm.configuration.runtime.DataDistributionPolicy runtimePolicy =
                                com.tibco.ep.dtm.configuration.runtime.DataDistributionPolicy.getOrCreate(
                                    key, 
                                    type,
                                    policy.dataMappers,
                                    policy.customQuorumNotifiers,
                                    policy.forceReplication,
                                    policy.objectsLockedPerTransaction,
                                    policy.enableAction,
                                    policy.remoteEnableAction,
                                    policy.disableAction,
                                    policy.numberOfThreads);
                            // Only the sub-policy that matches the type is created, under the same
                            // name as the common policy.
                            if (policy.type == DataDistributionPolicy.DistributionType.DYNAMIC)
                            {
                                // Receives the partition and clone counts, and the replica count
                                // and replication type for both primary and backup redundancy.
                                com.tibco.ep.dtm.configuration.runtime.DynamicDataDistributionPolicy.getOrCreate(
                                    key,
                                    policy.dynamicDataDistributionPolicy.numberOfPartitions,
                                    policy.dynamicDataDistributionPolicy.numberOfClones,
                                    policy.dynamicDataDistributionPolicy.primaryDataRedundancy.numberOfReplicas,
                                    policy.dynamicDataDistributionPolicy.primaryDataRedundancy.replicationType,
                                    policy.dynamicDataDistributionPolicy.backupDataRedundancy.numberOfReplicas,
                                    policy.dynamicDataDistributionPolicy.backupDataRedundancy.replicationType);
                            }
                            else
                            {
                                // the configured foreign audit only applies when sparse audit
                                // verifies the node list, otherwise the node list is ignored
                                Partition.Properties.ForeignAudit foreignAudit = 
                                        policy.staticDataDistributionPolicy.sparseAudit != 
                                                Partition.Properties.SparseAudit.VERIFY_NODE_LIST ? 
                                                Partition.Properties.ForeignAudit.IGNORE_NODE_LIST : 
                                                policy.staticDataDistributionPolicy.foreignAudit;
                                                
                                // Receives the foreign audit value chosen above and the configured
                                // replica audit.
                                com.tibco.ep.dtm.configuration.runtime.StaticDataDistributionPolicy.getOrCreate(
                                    key,
                                    foreignAudit,
                                    policy.staticDataDistributionPolicy.replicaAudit);                            
                            }
                            
                            // With distribution running the policy is activated now; otherwise it
                            // is created here but not activated.
                            if (isDistributionRunning())
                            {
                                runtimePolicy.activate();
                            }
                        }
                        catch (HighAvailabilityException ex)
                        {
                            // Only the message is logged; the exception is not thrown again, so
                            // activated itself does not fail because of it.
                            logger.error(ex.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Deactivate outgoing configuration, then activate new one.
     */
    @Pinned
    @Override
    public void replaced(Version deactivating, Version activating)
    {
        // Handles a running version being swapped for another.
        logger.debug("Application definition " + deactivating.getName() + " " + deactivating.versionId + " replaced by " + activating.getName() + " " + activating.versionId);
        // Deactivating first deletes the runtime objects of the outgoing version, so names defined
        // again by the incoming version are created fresh; auditReplace allows that redefinition.
        deactivated(deactivating);
        // Runs only after deactivated has returned.
        activated(activating);
    }

    /**
     * Deactivate all runtime objects from the deactivated configuration.
     */
    @Pinned
    @Override
    public void deactivated(Version version) 
    {
        // Each fragment or application definition of the version is undone by type; other configs
        // are skipped.
        logger.debug("Application definition " + version.getName() + " " + version.versionId + " deactivated");
        for (Config config : version.getConfigs())
        {
            if (config instanceof FragmentDefinition)
            {
                FragmentDefinition fragment = (FragmentDefinition)config;
                if (fragment.dataMappers != null)
                {                    
                    for (String key : fragment.dataMappers.keySet())
                    {
                        // get rather than getOrCreate, so a name with no runtime object is skipped
                        // instead of being created only to be deleted.
                        com.tibco.ep.dtm.configuration.runtime.DataMapper mapper = 
                                com.tibco.ep.dtm.configuration.runtime.DataMapper.get(key);
                        if (mapper != null)
                        {
                            // The round robin, hash and custom entries are separate managed
                            // objects and are deleted one by one before the mapper that refers to
                            // them.
                            if (mapper.roundRobinDataMappers != null)
                            {
                                for(com.tibco.ep.dtm.configuration.runtime.RoundRobinDataMapper roundRobinMapper : mapper.roundRobinDataMappers)
                                {
                                    ManagedObject.delete(roundRobinMapper);
                                }
                            }
                            
                            if (mapper.distributedHashDataMappers != null)
                            {
                                for(com.tibco.ep.dtm.configuration.runtime.DistributedHashDataMapper hashMapper : mapper.distributedHashDataMappers)
                                {
                                    ManagedObject.delete(hashMapper);
                                }
                            }
                            
                            if (mapper.customDataMappers != null)
                            {
                                for(com.tibco.ep.dtm.configuration.runtime.CustomDataMapper customMapper : mapper.customDataMappers)
                                {
                                    ManagedObject.delete(customMapper);
                                }
                            }
                            // The mapper is deleted last, after its child entries.
                            ManagedObject.delete(mapper);
                        }
                    }                    
                }
                if (fragment.customQuorumNotifiers != null)
                {
                    for (String key : fragment.customQuorumNotifiers.keySet())
                    {
                        // Quorum notifiers and routers have no children, so each one found by name
                        // is deleted directly.
                        com.tibco.ep.dtm.configuration.runtime.CustomQuorumNotifier quorum = 
                                com.tibco.ep.dtm.configuration.runtime.CustomQuorumNotifier.get(key);
                        if (quorum != null)
                        {
                            ManagedObject.delete(quorum);
                        }
                    }
                }
                if (fragment.routers != null)
                {
                    for (String key : fragment.routers.keySet())
                    {
                        com.tibco.ep.dtm.configuration.runtime.Router router = 
                                com.tibco.ep.dtm.configuration.runtime.Router.get(key);
                        if (router != null)
                        {
                            ManagedObject.delete(router);
                        }
                    }
                }
            }
            else if (config instanceof ApplicationDefinition)
            {
                // May be null when no execution object exists; every use below checks for that.
                com.tibco.ep.dtm.configuration.runtime.Execution executionRuntime = 
                        com.tibco.ep.dtm.configuration.runtime.Execution.get();
                ApplicationDefinition application = (ApplicationDefinition)config;
                
                // Node types are removed only when the configuration names some, and the runtime
                // object and its map both exist.
                if (application.execution.nodeTypes != null &&
                    executionRuntime != null &&
                    executionRuntime.nodeTypes != null)
                {
                    for (String key : application.execution.nodeTypes.keySet())
                    {
                        // Each runtime node type named by this configuration is deleted and its
                        // key removed from the runtime map.
                        com.tibco.ep.dtm.configuration.runtime.NodeType runtimeNodeType = 
                            executionRuntime.nodeTypes.get(key);
                        ManagedObject.delete(runtimeNodeType);
                        executionRuntime.nodeTypes.delete(key);
                    }
                    
                    // The default node type, which activated may have inserted into the
                    // configuration, is deleted from the innermost section outward and then
                    // removed from the configuration map.
                    NodeType nodeType = application.execution.nodeTypes.get(DEFAULT_NODE_TYPE);
                    if (nodeType != null)
                    {
                        ManagedObject.delete(nodeType.sharedMemory.ipc);
                        ManagedObject.delete(nodeType.sharedMemory.cacheFlush);
                        ManagedObject.delete(nodeType.sharedMemory.memoryThrottling);
                        ManagedObject.delete(nodeType.sharedMemory);
                        ManagedObject.delete(nodeType);
                        application.execution.nodeTypes.delete(DEFAULT_NODE_TYPE);
                    }
                    
                    // The runtime map object is deleted and the field set to null, which meets the
                    // condition checked further down.
                    ManagedObject.delete(executionRuntime.nodeTypes);
                    executionRuntime.nodeTypes = null;
                }
                
                // Each policy that still exists at runtime is deactivated before it is deleted.
                if (application.dataDistributionPolicies != null)
                {
                    for (String key : application.dataDistributionPolicies.keySet())
                    {
                        com.tibco.ep.dtm.configuration.runtime.DataDistributionPolicy runtimePolicy =
                            com.tibco.ep.dtm.configuration.runtime.DataDistributionPolicy.get(key);
                        if (runtimePolicy != null)
                        {
                            runtimePolicy.deactivate();
                            ManagedObject.delete(runtimePolicy);
                        }
                    }
                }
                // The execution object and its transaction and data transport children are deleted
                // only when no runtime node types remain; after the node type branch above has
                // run, nodeTypes is null, so they are deleted.
                if (executionRuntime != null)
                {
                    if (executionRuntime.nodeTypes == null || executionRuntime.nodeTypes.size() == 0)
                    {
                        assert executionRuntime.transaction != null : executionRuntime;
                        assert executionRuntime.dataTransport != null : executionRuntime;
                        
                        ManagedObject.delete(executionRuntime.transaction);
                        ManagedObject.delete(executionRuntime.dataTransport);
                        ManagedObject.delete(executionRuntime);
                    }
                }
                
            }
        }        
    }

    /**
     * Audit the new version.
     * @throws ConfigurationException if any rules are broken.
     */
    @Override
    public void auditActivate(Version version) throws ConfigurationException 
    {
        // Collects mapper names from fragment definitions met earlier in this iteration, so that
        // policies can refer to mappers that exist only in this version.
        HashSet<String> mappers = new HashSet<String>();
        for (Config config : version.getConfigs())
        {
            if (config instanceof FragmentDefinition)
            {
                FragmentDefinition fragment = (FragmentDefinition)config;
                if (fragment.dataMappers != null)
                {                    
                    for (String key : fragment.dataMappers.keySet())
                    {
                        // The name is recorded before the checks, so every mapper name met in this
                        // iteration goes into the set.
                        mappers.add(key);
                        DataMapper mapper = fragment.dataMappers.get(key);
                        // A mapper name already present at runtime is rejected, even when its
                        // contents are identical, unless the version being replaced defines it.
                        if (com.tibco.ep.dtm.configuration.runtime.DataMapper.get(key) != null
                            && !defines(m_replacing, key, f -> f.dataMappers))
                        {
                            // The first rule broken throws, which stops the audit; later configs
                            // are not checked.
                            throw new ConfigurationException(String.format(ConfigurationNotifier.ERROR_MAPPER_ALREADY_DEFINED, key));
                        }
                        // Each hash mapper class is compared with every later hash entry, so each
                        // pair is tested once; for classes A, B, A the pair i=0, j=2 matches and
                        // throws.
                        if (mapper.distributedHashDataMappers != null)
                        {
                            for (int i = 0; i < mapper.distributedHashDataMappers.length; ++i)
                            {
                                for (int j = i + 1; j < mapper.distributedHashDataMappers.length; ++j)
                                {
                                    if (mapper.distributedHashDataMappers[i].className.equals(
                                        mapper.distributedHashDataMappers[j].className))
                                    {
                                        throw new ConfigurationException(String.format(ConfigurationNotifier.ERROR_DUPLICATE_CLASS, 
                                            mapper.distributedHashDataMappers[i].className, "distributedHashDataMappers"));
                                    }
                                }
                                // The same hash class appearing anywhere in the custom mapper
                                // array is also rejected.
                                if (mapper.customDataMappers != null)
                                {
                                    for (int j = 0; j < mapper.customDataMappers.length; ++j)
                                    {
                                        if (mapper.distributedHashDataMappers[i].className.equals(
                                                mapper.customDataMappers[j].className))
                                        {
                                            throw new ConfigurationException(String.format(ConfigurationNotifier.ERROR_DUPLICATE_CLASS2, 
                                                mapper.distributedHashDataMappers[i].className, "distributedHashDataMappers","customDataMappers"));
                                        }
                                    }
                                }
                                // The same hash class appearing anywhere in the round robin array
                                // is also rejected.
                                if (mapper.roundRobinDataMappers != null)
                                {
                                    for (int j = 0; j < mapper.roundRobinDataMappers.length; ++j)
                                    {
                                        if (mapper.distributedHashDataMappers[i].className.equals(
                                                mapper.roundRobinDataMappers[j].className))
                                        {
                                            throw new ConfigurationException(String.format(ConfigurationNotifier.ERROR_DUPLICATE_CLASS2, 
                                                mapper.distributedHashDataMappers[i].className, "distributedHashDataMappers","roundRobinDataMappers"));
                                        }
                                    }
                                }
                            }
                        }
                        // Custom mapper classes are checked pairwise among themselves and then
                        // against the round robin array, in the same way as the hash classes.
                        if (mapper.customDataMappers != null)
                        {
                            for (int i = 0; i < mapper.customDataMappers.length; ++i)
                            {
                                for (int j = i + 1; j < mapper.customDataMappers.length; ++j)
                                {
                                    if (mapper.customDataMappers[i].className.equals(
                                        mapper.customDataMappers[j].className))
                                    {
                                        throw new ConfigurationException(String.format(ConfigurationNotifier.ERROR_DUPLICATE_CLASS, 
                                            mapper.customDataMappers[i].className, "customDataMappers"));
                                    }
                                }
                                if (mapper.roundRobinDataMappers != null)
                                {
                                    for (int j = 0; j < mapper.roundRobinDataMappers.length; ++j)
                                    {
                                        if (mapper.customDataMappers[i].className.equals(
                                                mapper.roundRobinDataMappers[j].className))
                                        {
                                            throw new ConfigurationException(String.format(ConfigurationNotifier.ERROR_DUPLICATE_CLASS2, 
                                                mapper.customDataMappers[i].className, "customDataMappers","roundRobinDataMappers"));
                                        }
                                    }
                                }
                            }
                        }
                                                
                        if (mapper.roundRobinDataMappers != null)
                        {
                            for (int i = 0; i < mapper.roundRobinDataMappers.length; ++i)
                            {
                                // no-op
                            }
                        }
                    } 
                }
                // A quorum notifier name already present at runtime is rejected unless the version
                // being replaced defines it.
                if (fragment.customQuorumNotifiers != null)
                {
                    for (String key : fragment.customQuorumNotifiers.keySet())
                    {
                        if (com.tibco.ep.dtm.configuration.runtime.CustomQuorumNotifier.get(key) != null
                            && !defines(m_replacing, key, f -> f.customQuorumNotifiers))
                        {
                            throw new ConfigurationException(String.format(ConfigurationNotifier.ERROR_QUORUM_ALREADY_DEFINED, key));
                        }
                    }
                }
                // Router names follow the same rule as quorum notifier names.
                if (fragment.routers != null)
                {
                    for (String key : fragment.routers.keySet())
                    {
                        if (com.tibco.ep.dtm.configuration.runtime.Router.get(key) != null
                            && !defines(m_replacing, key, f -> f.routers))
                        {
                            throw new ConfigurationException(String.format(ConfigurationNotifier.ERROR_ROUTER_ALREADY_DEFINED, key));
                        }
                    }
                }
            }
            else if (config instanceof ApplicationDefinition)
            {
                ApplicationDefinition application = (ApplicationDefinition)config;
                
                // Only these three parts are checked here, and only when assertions are enabled;
                // node types and policies are checked in activated.
                assert application.execution != null : application;
                assert application.execution.transaction != null : application;
                assert application.execution.dataTransport != null : application;
                
                if (application.dataDistributionPolicies != null)
                {                    
                    for (String key : application.dataDistributionPolicies.keySet())
                    {
                        DataDistributionPolicy policy = application.dataDistributionPolicies.get(key);
                        // policy.dataMappers must not be null here; each listed name must exist at
                        // runtime or have been collected in mappers.
                        for (int i = 0; i < policy.dataMappers.length; ++i)
                        {
                            com.tibco.ep.dtm.configuration.runtime.DataMapper dataMapper = 
                                    com.tibco.ep.dtm.configuration.runtime.DataMapper.get(policy.dataMappers[i]);
                            // For example, policy "p" lists "m1", no runtime mapper "m1" exists
                            // and no fragment met so far defines it: the error reads "Mapper 'm1'
                            // in policy 'p' has not been defined".
                            if (dataMapper == null && !mappers.contains(policy.dataMappers[i]))
                            {
                                throw new ConfigurationException(String.format(ConfigurationNotifier.ERROR_MAPPER_UNDEFINED, policy.dataMappers[i], key));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Audit the new version.
     * @throws ConfigurationException if any rules are broken.
     */
    @Override
    public void auditReplace(Version deactivating, Version activating) throws ConfigurationException
    {
        // Only the incoming version is audited; it may define again the mappers, quorums and
        // routers of the outgoing version, which are deleted before it is activated.
        m_replacing = deactivating;
        // The finally clears m_replacing even when the audit throws, so a later auditActivate on
        // its own never sees the version from an earlier replace.
        try
        {
            // auditActivate reads m_replacing through defines to let the incoming version reuse
            // the outgoing version's names.
            auditActivate(activating);
        }
        finally
        {
            // Returns the field to null, its value whenever no replace audit is running.
            m_replacing = null;
        }
    }

    /**
     * The version that auditReplace is replacing, or null.
     */
    private Version m_replacing = null;

    /**
     * @return true if a fragment definition of the version names key in the map that names picks
     */
    private static boolean defines(Version version, String key, Function<FragmentDefinition, Map<?>> names)
    {
        // A null version, the case outside auditReplace, defines nothing, so the runtime name
        // checks apply in full.
        if (version != null)
        {
            for (Config config : version.getConfigs())
            {
                // Only fragment definitions are asked; names selects one map from each, for
                // example f -> f.routers, and may give null when the fragment has none.
                Map<?> defined = config instanceof FragmentDefinition ? names.apply((FragmentDefinition)config) : null;
                // A name counts as defined as soon as any single fragment of the version maps it
                // to a non-null entry.
                if (defined != null && defined.get(key) != null)
                {
                    return true;
                }
            }
        }
        // Reached when the version is null or none of its fragments maps the key.
        return false;
    }
}

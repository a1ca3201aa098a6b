/*
 * Keeps a named, persisted distribution setup and, on activate, builds the same-named policy in
 * the ha package from it. activate reads the type-specific settings from
 * DynamicDataDistributionPolicy or StaticDataDistributionPolicy under the same name. It then
 * registers mappers from each listed DataMapper, adds the class names of the listed
 * CustomQuorumNotifier objects, and finally attaches partition properties taken from this object's
 * own fields. deactivate removes the built policy again, and deleting this object also deletes its
 * same-named dynamic and static settings objects.
 */
package com.tibco.ep.dtm.configuration.runtime;

import com.kabira.platform.DeleteTrigger;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.tibco.ep.dtm.ha.HighAvailabilityException;
import com.tibco.ep.dtm.ha.PartitionProperties;
import com.tibco.ep.dtm.ha.RegionType;

import java.util.Arrays;

/**
 * Unique by m_name. Every field except m_activated is final and set once in the constructor, so a
 * stored policy's configuration cannot change after creation.
 */
@Managed
@Key(unique = true, name = "ByName", fields = "m_name")
public class DataDistributionPolicy implements DeleteTrigger{
	/**
	 * Selects which settings class activate reads and which policy type it builds: DYNAMIC takes
	 * the dynamic branch, and any other value takes the static one.
	 */
	public enum DistributionType {DYNAMIC, STATIC}
	
	final private String m_name;
	final private DistributionType m_type;
	final private String[] m_dataMappers;
	final private String[] m_customQuorumNotifiers;
	final private boolean m_forceReplication;
	final private long m_objectsLockedPerTransaction;
	final private PartitionManager.EnableAction m_enableAction;
	final private Partition.Properties.RemoteEnableAction m_remoteEnableAction;
	final private PartitionManager.DisableAction m_disableAction;
	final private long m_numberOfThreads;
	
	/**
	 * Looks the policy up by its unique name and takes a write lock, whereas the other lookups in
	 * these classes take read locks.
	 */
	public static DataDistributionPolicy get(String name) {
		KeyManager<DataDistributionPolicy> keyManager = new KeyManager<>();
		KeyQuery<DataDistributionPolicy> keyQuery = keyManager.createKeyQuery(DataDistributionPolicy.class, "ByName");
		KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
		keyFieldValueList.add("m_name", name);
		keyQuery.defineQuery(keyFieldValueList);
		return keyQuery.getSingleResult(LockMode.WRITELOCK);
	}
	
	public static DataDistributionPolicy getOrCreate(String name, DistributionType type, String[] dataMappers, String[] customQuorumNotifiers, boolean forceReplication, long objectsLockedPerTransaction, PartitionManager.EnableAction enableAction, Partition.Properties.RemoteEnableAction remoteEnableAction, PartitionManager.DisableAction disableAction, long numberOfThreads) {
		KeyManager<DataDistributionPolicy> keyManager = new KeyManager<>();
		KeyQuery<DataDistributionPolicy> keyQuery = keyManager.createKeyQuery(DataDistributionPolicy.class, "ByName");
		KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
		keyFieldValueList.add("m_name", name);
		keyQuery.defineQuery(keyFieldValueList);
		KeyFieldValueList additionalFields = new KeyFieldValueList();
		additionalFields.add("m_type", type);
		additionalFields.add("m_dataMappers", dataMappers);
		additionalFields.add("m_customQuorumNotifiers", customQuorumNotifiers);
		additionalFields.add("m_forceReplication", forceReplication);
		additionalFields.add("m_objectsLockedPerTransaction", objectsLockedPerTransaction);
		additionalFields.add("m_enableAction", enableAction);
		additionalFields.add("m_remoteEnableAction", remoteEnableAction);
		additionalFields.add("m_disableAction", disableAction);
		additionalFields.add("m_numberOfThreads", numberOfThreads);
		return keyQuery.getOrCreateSingleResult(LockMode.WRITELOCK, additionalFields);
	}


	
	/**
	 * dataMappers and customQuorumNotifiers must be non-null because their lengths are read. An
	 * empty array is accepted and simply adds no mappers or notifiers in activate.
	 */
	public DataDistributionPolicy(@KeyField(fieldName="m_name") String name,
								  @KeyField(fieldName="m_type") DistributionType type,
								  @KeyField(fieldName="m_dataMappers") String[] dataMappers,
								  @KeyField(fieldName="m_customQuorumNotifiers") String[] customQuorumNotifiers,
								  @KeyField(fieldName="m_forceReplication") boolean forceReplication,
								  @KeyField(fieldName="m_objectsLockedPerTransaction") long objectsLockedPerTransaction,
								  @KeyField(fieldName="m_enableAction") PartitionManager.EnableAction enableAction,
								  @KeyField(fieldName="m_remoteEnableAction") Partition.Properties.RemoteEnableAction remoteEnableAction,
								  @KeyField(fieldName="m_disableAction") PartitionManager.DisableAction disableAction,
								  @KeyField(fieldName="m_numberOfThreads") long numberOfThreads
								) {
		m_name = name;
		m_type = type;
		// Stores copies, so changing the caller's array afterwards does not alter this object.
		m_dataMappers = Arrays.copyOf(dataMappers, dataMappers.length);
		m_customQuorumNotifiers = Arrays.copyOf(customQuorumNotifiers, customQuorumNotifiers.length);
		m_forceReplication = forceReplication;
		m_objectsLockedPerTransaction = objectsLockedPerTransaction;
		m_enableAction = enableAction;
		m_remoteEnableAction = remoteEnableAction;
		m_disableAction = disableAction;
		m_numberOfThreads = numberOfThreads;
		
		m_activated = false;
	}
	
	/**
	 * Guards activate: it is set only after a complete build and cleared by deactivate, so a
	 * second activate without a deactivate in between returns at once.
	 */
	private boolean m_activated = false;

	public String getName() {
		return m_name;
	}
	
	public DistributionType getType() {
		return m_type;
	}
	
	public String[] getDataMappers() {
		return m_dataMappers;
	}
	
	public String[] getCustomQuorumNotifiers() {
		return m_customQuorumNotifiers;
	}
	
	public boolean getForceReplication() {
		return m_forceReplication;
	}

	public long getObjectsLockedPerTransaction() {
		return m_objectsLockedPerTransaction;
	}
	
	public PartitionManager.EnableAction getEnableAction() {
		return m_enableAction;
	}
	
	public Partition.Properties.RemoteEnableAction getRemoteEnableAction() {
		return m_remoteEnableAction;
	}

	public PartitionManager.DisableAction getDisableAction() {
		return m_disableAction;
	}

	public long getNumberOfThreads() {
		return m_numberOfThreads;
	}

	/**
	 * Builds in two phases. Inside the try, the type-specific part runs, and a
	 * HighAvailabilityException deletes whichever policy object was created before being rethrown.
	 * The shared partition properties follow. The flag is set only at the end, so a failed call
	 * can be retried.
	 */
	public void activate() throws HighAvailabilityException {

		if(m_activated)
			return;
			
		com.tibco.ep.dtm.ha.DataDistributionPolicy s_policy = null;
		Object policy;
		
		com.tibco.ep.dtm.ha.DynamicDataDistributionPolicy d_policy = null;
		com.tibco.ep.dtm.ha.StaticDataDistributionPolicy s_policy2 = null;
		
		// Created before the branches because the static branch sets audit options on it before
		// the shared settings are added after the try.
		PartitionProperties partitionProperties = new PartitionProperties();

		try {
			if (m_type == DistributionType.DYNAMIC) {
				
				// The same-named dynamic settings object supplies the partition and clone counts
				// plus replica counts and replication types for both the primary and backup
				// regions.
				DynamicDataDistributionPolicy ddp = DynamicDataDistributionPolicy.get(m_name);
				
				d_policy = com.tibco.ep.dtm.ha.DynamicDataDistributionPolicy.getOrCreate(m_name);
				d_policy.setNumberOfPartitions(ddp.getNumberOfPartitions());
				d_policy.setNumberOfClones(ddp.getNumberOfClones());
				d_policy.setNumberOfReplicas(RegionType.PRIMARY, ddp.getNumberOfPrimaryReplicas());
				d_policy.setReplicationType(RegionType.PRIMARY, ddp.getPrimaryReplicationType());
				d_policy.setNumberOfReplicas(RegionType.BACKUP, ddp.getNumberOfBackupReplicas());
				d_policy.setReplicationType(RegionType.BACKUP, ddp.getBackupReplicationType());
				
				// Sort out the data mappers. 
				for(int i = 0; i < m_dataMappers.length; i++) {
					// Uses getOrCreate rather than get, so a name with no stored DataMapper yields
					// an empty one; its null arrays are skipped and it adds no mappers.
					DataMapper dataMapper = DataMapper.getOrCreate(m_dataMappers[i]);
					// Distributed hash data mappers
					if(dataMapper.distributedHashDataMappers != null)
						for(DistributedHashDataMapper dataMapper2 : dataMapper.distributedHashDataMappers) {
							// A non-null, non-empty field selects mapping by field; a null field
							// or "" falls back to mapping by key.
							if(dataMapper2.field != null && !dataMapper2.field.isEmpty())
								d_policy.createHashMapperByField(dataMapper2.className, dataMapper2.field);
							else
								d_policy.createHashMapperByKey(dataMapper2.className, dataMapper2.key);
						}
					// Round Robin data mappers
					if(dataMapper.roundRobinDataMappers != null) {
						assert(dataMapper.roundRobinDataMappers != null);
						for(RoundRobinDataMapper dataMapper2 : dataMapper.roundRobinDataMappers)
							d_policy.createRoundRobinMapper(dataMapper2.className);
					}
				}
				
				// policy holds whichever type was built, so the notifier and property steps below
				// can treat both through the common DataDistributionPolicy type.
				policy = d_policy;
			} else {

				// The static settings object contributes only the foreign and replica audit
				// options, and these go into partitionProperties rather than onto the policy.
				StaticDataDistributionPolicy sdp = StaticDataDistributionPolicy.get(m_name);
				
				s_policy2 = com.tibco.ep.dtm.ha.StaticDataDistributionPolicy.getOrCreate(m_name);
				
				partitionProperties.setForeignAudit(sdp.getForeignAudit());
				partitionProperties.setReplicaAudit(sdp.getReplicaAudit());
				
				// Sort out the data mappers. 
				for(int i = 0; i < m_dataMappers.length; i++) {
					// Resolves mappers as the dynamic branch does, but this branch also registers
					// custom mappers, which the dynamic branch never reads.
					DataMapper dataMapper = DataMapper.getOrCreate(m_dataMappers[i]);
					// Custom data mappers
					if(dataMapper.customDataMappers != null)
						for(CustomDataMapper dataMapper2 : dataMapper.customDataMappers)
							s_policy2.createCustomMapper(dataMapper2.className, dataMapper2.factoryClassName, dataMapper2.value);
					
					// Distributed hash data mappers
					if(dataMapper.distributedHashDataMappers != null)
						for(DistributedHashDataMapper dataMapper2 : dataMapper.distributedHashDataMappers) {
							// You can only distribute based on a field
							if(dataMapper2.field != null && !dataMapper2.field.isEmpty())
								s_policy2.createHashMapperByField(dataMapper2.className, dataMapper2.field);
						}
					// Round Robin data mappers
					if(dataMapper.roundRobinDataMappers != null) {
						assert(dataMapper.roundRobinDataMappers != null);
						for(RoundRobinDataMapper dataMapper2 : dataMapper.roundRobinDataMappers)
							s_policy2.createRoundRobinMapper(dataMapper2.className);
					}
	
				}
				policy = s_policy2;
			}

			// Each name must resolve. The first missing one throws, and the catch below then
			// deletes the built policy together with any notifiers already added.
			if(m_customQuorumNotifiers != null && m_customQuorumNotifiers.length > 0) {
				for(String quorumName : m_customQuorumNotifiers) {
					CustomQuorumNotifier cqn = CustomQuorumNotifier.get(quorumName);
					if(cqn == null)
						throw new HighAvailabilityException("No quorum notifier named " + quorumName);
					((com.tibco.ep.dtm.ha.DataDistributionPolicy)policy).addQuorumNotifierClassName(cqn.notifierClassName);
				}
			}
		} catch (HighAvailabilityException e2) {
			if(s_policy2 != null)
				ManagedObject.delete(s_policy2);
			if(d_policy != null)
				ManagedObject.delete(d_policy);
			throw e2;
		}
		
		// Applied to both policy types. These values come from this object's fields rather than
		// from the settings classes.
		partitionProperties.setForceReplication(m_forceReplication);
		partitionProperties.setObjectsLockedPerTransaction(m_objectsLockedPerTransaction);
		partitionProperties.setRemoteEnableAction(m_remoteEnableAction);
		partitionProperties.setNumberOfThreads(m_numberOfThreads);
		partitionProperties.setDisableAction(m_disableAction);
		partitionProperties.setEnableAction(m_enableAction);
		((com.tibco.ep.dtm.ha.DataDistributionPolicy)policy).setPartitionProperties(partitionProperties);
		
		m_activated = true;
	}

	/**
	 * Clears the flag before the lookup, so a later activate runs in full even when the lookup
	 * throws and the exception is swallowed.
	 */
	public void deactivate() {
		m_activated = false;

		try {
			com.tibco.ep.dtm.ha.DataDistributionPolicy s_policy = com.tibco.ep.dtm.ha.DataDistributionPolicy.get(m_name);
			ManagedObject.delete(s_policy);
		}catch(HighAvailabilityException e2) {
			;/* Don't care */
		}
	}

	@Override
	public String toString() {
		return "DataDistributionPolicy [name=" + m_name + ", type=" + m_type + "]";
	}

	@Override
	public void uponDelete() {
		// Delete trigger: removing this policy also removes the dynamic and static settings
		// objects stored under the same name. Either lookup may find none, hence the null checks.
		DynamicDataDistributionPolicy dddp = DynamicDataDistributionPolicy.get(m_name);
		if(dddp != null)
			ManagedObject.delete(dddp);
		
		StaticDataDistributionPolicy sddp = StaticDataDistributionPolicy.get(m_name);
		if(sddp != null)
			ManagedObject.delete(sddp);
		
	}

	
	
}

/*
 * Managed settings object, unique by name, holding the partition, clone and replica counts and the
 * primary and backup replication types for a dynamic distribution. DataDistributionPolicy.activate
 * reads it through the package-private getters and copies each value onto the policy it builds
 * under the same name. Deleting that DataDistributionPolicy deletes this object too. Every field
 * is final, so the values are fixed when getOrCreate first creates the object.
 */
package com.tibco.ep.dtm.configuration.runtime;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.highavailability.ReplicaNode;

@Managed
@Key(unique = true, name = "ByName", fields = "m_name")
public class DynamicDataDistributionPolicy {
	
	final private String m_name;
	final private long m_numberOfPartitions;
	final private long m_numberOfClones;
	final private long m_numberOfPrimaryReplicas;
	final private ReplicaNode.ReplicationType m_primaryReplicationType;
	final private long m_numberOfBackupReplicas;
	final private ReplicaNode.ReplicationType m_backupReplicationType;
	

	DynamicDataDistributionPolicy(	@KeyField(fieldName="m_name") String name, 
									@KeyField(fieldName="m_numberOfPartitions") long numberOfPartitions,
									@KeyField(fieldName="m_numberOfClones") long numberOfClones,
									@KeyField(fieldName="m_numberOfPrimaryReplicas") long numberOfPrimaryReplicas,
									@KeyField(fieldName="m_primaryReplicationType") ReplicaNode.ReplicationType primaryReplicationType,
									@KeyField(fieldName="m_numberOfBackupReplicas") long numberOfBackupReplicas,
									@KeyField(fieldName="m_backupReplicationType") ReplicaNode.ReplicationType backupReplicationType) {
		m_name = name;
		m_numberOfPartitions = numberOfPartitions;
		m_numberOfClones = numberOfClones;
		m_numberOfPrimaryReplicas = numberOfPrimaryReplicas;
		m_primaryReplicationType = primaryReplicationType;
		m_numberOfBackupReplicas = numberOfBackupReplicas;
		m_backupReplicationType = backupReplicationType;
	}


	/**
	 * Read-locked lookup by name. DataDistributionPolicy's activate and uponDelete both call it,
	 * and uponDelete skips deletion when it returns null.
	 */
	public static DynamicDataDistributionPolicy get(String name) {
		KeyManager<DynamicDataDistributionPolicy> keyManager = new KeyManager<>();
		KeyQuery<DynamicDataDistributionPolicy> keyQuery = keyManager.createKeyQuery(DynamicDataDistributionPolicy.class, "ByName");
		KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
		keyFieldValueList.add("m_name", name);
		keyQuery.defineQuery(keyFieldValueList);
		return keyQuery.getSingleResult(LockMode.READLOCK);
	}

	/**
	 * Write-locked get-or-create keyed on name only. The six other values take effect only if no
	 * object with that name exists yet, because an existing object's final fields cannot change.
	 * For example, a second call with the same name and 8 partitions instead of 4 returns the
	 * object still holding 4.
	 */
	public static DynamicDataDistributionPolicy getOrCreate(String name,
														long numberOfPartitions,
														long numberOfClones,
														long numberOfPrimaryReplicas,
														ReplicaNode.ReplicationType primaryReplicationType,
														long numberOfBackupReplicas,
														ReplicaNode.ReplicationType backupReplicationType) {
		KeyManager<DynamicDataDistributionPolicy> keyManager = new KeyManager<>();
		KeyQuery<DynamicDataDistributionPolicy> keyQuery = keyManager.createKeyQuery(DynamicDataDistributionPolicy.class, "ByName");
		KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
		keyFieldValueList.add("m_name", name);
		keyQuery.defineQuery(keyFieldValueList);
		KeyFieldValueList additionlFields = new KeyFieldValueList();
		additionlFields.add("m_numberOfPartitions", numberOfPartitions);
		additionlFields.add("m_numberOfClones", numberOfClones);
		additionlFields.add("m_numberOfPrimaryReplicas", numberOfPrimaryReplicas);
		additionlFields.add("m_primaryReplicationType", primaryReplicationType);
		additionlFields.add("m_numberOfBackupReplicas",numberOfBackupReplicas);
		additionlFields.add("m_backupReplicationType", backupReplicationType);
		return keyQuery.getOrCreateSingleResult(LockMode.WRITELOCK,additionlFields);
	}
	
	/**
	 * Package-private, so only classes in this package, such as DataDistributionPolicy, read these
	 * settings.
	 */
	long getNumberOfPartitions() {
		return m_numberOfPartitions;
	}
	
	long getNumberOfClones() {
		return m_numberOfClones;
	}
	
	/**
	 * Passed to setNumberOfReplicas for RegionType.PRIMARY; the backup pair below goes to
	 * RegionType.BACKUP.
	 */
	long getNumberOfPrimaryReplicas() {
		return m_numberOfPrimaryReplicas;
	}
	
	ReplicaNode.ReplicationType getPrimaryReplicationType() {
		return m_primaryReplicationType;
	}
	
	long getNumberOfBackupReplicas() {
		return m_numberOfBackupReplicas;
	}
	
	ReplicaNode.ReplicationType getBackupReplicationType() {
		return m_backupReplicationType;
	}


	@Override
	public String toString() {
		return "DynamicDataDistributionPolicy [" + 
					"m_name=" + m_name 
					+",m_numberOfPartitions=" + m_numberOfPartitions 
					+",m_numberOfClones=" + m_numberOfClones 
					+",m_numberOfPrimaryReplicas=" + m_numberOfPrimaryReplicas 
					+",m_primaryReplicationType=" + m_primaryReplicationType 
					+",m_numberOfBackupReplicas=" + m_numberOfBackupReplicas 
					+",m_backupReplicationType=" + m_backupReplicationType 
				+ "]";
	}
	
	
}

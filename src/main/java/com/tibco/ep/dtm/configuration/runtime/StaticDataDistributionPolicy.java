/*
 * Records named static data distribution policies, each pairing a unique name with foreign and
 * replica audit modes from the high-availability Partition properties. All three values are fixed
 * at construction and read back through package-private getters. Lookup goes through the unique
 * ByName index, which covers only the name.
 */
package com.tibco.ep.dtm.configuration.runtime;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.highavailability.Partition;

/**
 * A named DTM static data distribution policy.
 */
@Managed
@Key(name = "ByName", unique = true, fields = { "m_name" })
public class StaticDataDistributionPolicy {
    // All three parameters are mapped to fields with @KeyField, so getOrCreate can hand the audit
    // values over as additional fields when it builds a new policy.
    StaticDataDistributionPolicy(
        @KeyField(fieldName = "m_name") String name,
        @KeyField(fieldName = "m_foreignAudit") Partition.Properties.ForeignAudit foreignAudit,
        @KeyField(fieldName = "m_replicaAudit") Partition.Properties.ReplicaAudit replicaAudit
    ) {
        m_name = name;
        m_foreignAudit = foreignAudit;
        m_replicaAudit = replicaAudit;
    }

    public static StaticDataDistributionPolicy get(String name) {
        KeyManager<StaticDataDistributionPolicy> keyManager = new KeyManager<StaticDataDistributionPolicy>();
        KeyQuery<StaticDataDistributionPolicy> keyQuery =
            keyManager.createKeyQuery(StaticDataDistributionPolicy.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("m_name", name);
        keyQuery.defineQuery(keyFieldValueList);
        return keyQuery.getSingleResult(LockMode.READLOCK);
    }

    // Looks up by name only. The audit arguments are used only when no policy of that name exists,
    // so an existing policy keeps its stored audits: asking again for policy P with different
    // audits returns P unchanged, since its fields are final.
    public static StaticDataDistributionPolicy getOrCreate(
        String name,
        Partition.Properties.ForeignAudit foreignAudit,
        Partition.Properties.ReplicaAudit replicaAudit
    ) {
        KeyManager<StaticDataDistributionPolicy> keyManager = new KeyManager<StaticDataDistributionPolicy>();
        KeyQuery<StaticDataDistributionPolicy> keyQuery =
            keyManager.createKeyQuery(StaticDataDistributionPolicy.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("m_name", name);
        keyQuery.defineQuery(keyFieldValueList);

        KeyFieldValueList additionalFields = new KeyFieldValueList();
        additionalFields.add("m_foreignAudit", foreignAudit);
        additionalFields.add("m_replicaAudit", replicaAudit);

        // Uses a write lock here, where get reads under a read lock.
        return keyQuery.getOrCreateSingleResult(LockMode.WRITELOCK, additionalFields);
    }

    Partition.Properties.ForeignAudit getForeignAudit() {
        return m_foreignAudit;
    }

    Partition.Properties.ReplicaAudit getReplicaAudit() {
        return m_replicaAudit;
    }

    @Override
    public String toString() {
        return "StaticDataDistributionPolicy [" +
            "m_name=" + m_name + "," +
            "m_foreignAudit=" + m_foreignAudit + "," +
            "m_replicaAudit=" + m_replicaAudit +
            "]";
    }

    // Members
    private final String m_name; // key
    private final Partition.Properties.ForeignAudit m_foreignAudit;
    private final Partition.Properties.ReplicaAudit m_replicaAudit;
}

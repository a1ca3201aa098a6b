/*
 * Stores one named high-availability distribution policy as a managed object, found by a unique
 * name key shared across its subtypes. getOrCreate checks the name against every policy type and
 * refuses a different subtype before returning or creating one of the requested type under a write
 * lock, while get and find take read locks. Mappers are recorded per class name and quorum
 * notifier class names in a list, and both reject duplicates with HighAvailabilityException.
 * Partition properties are replaced whole.
 */
package com.tibco.ep.dtm.ha;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.Managed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A distribution policy of the node as the high-availability service holds it: its mappers by
 * class, its quorum notifiers and its partition properties, found by name.
 */
@Managed
@Key(name = "ByName", unique = true, fields = "name")
public abstract class DataDistributionPolicy {

    public final String name;

    /**
     * Keyed by class name; LinkedHashMap keeps the order of addition, which toString shows. A
     * class gets at most one mapper, so adding a round robin mapper after a hash mapper for the
     * same class throws.
     */
    final Map<String, String> mappers = new LinkedHashMap<>();

    final List<String> quorumNotifierClassNames = new ArrayList<>();

    PartitionProperties partitionProperties;

    DataDistributionPolicy(String name) {
        this.name = name;
    }

    /**
     * @throws HighAvailabilityException when no policy has that name
     */
    public static DataDistributionPolicy get(String name) throws HighAvailabilityException {
        DataDistributionPolicy policy = find(DataDistributionPolicy.class, name);
        if (policy == null) {
            throw new HighAvailabilityException("No data distribution policy named " + name);
        }
        return policy;
    }

    /**
     * Returns null when no policy matches, whereas get turns that case into a
     * HighAvailabilityException.
     */
    static <T extends DataDistributionPolicy> T find(Class<T> type, String name) {
        KeyQuery<T> query = new KeyManager<T>().createKeyQuery(type, "ByName");
        KeyFieldValueList fields = new KeyFieldValueList();
        fields.add("name", name);
        query.defineQuery(fields);
        return query.getSingleResult(LockMode.READLOCK);
    }

    static <T extends DataDistributionPolicy> T getOrCreate(Class<T> type, String name) throws HighAvailabilityException {
        // The lookup uses the base class, so it finds a policy of any subtype with this name; for
        // example, an existing static policy named X makes a request for a dynamic policy named X
        // throw.
        DataDistributionPolicy existing = find(DataDistributionPolicy.class, name);
        if (existing != null && !type.isInstance(existing)) {
            throw new HighAvailabilityException("Data distribution policy " + name + " is a "
                    + existing.getClass().getSimpleName());
        }
        KeyQuery<T> query = new KeyManager<T>().createKeyQuery(type, "ByName");
        KeyFieldValueList fields = new KeyFieldValueList();
        fields.add("name", name);
        query.defineQuery(fields);
        // No fields beyond the name key are supplied, so a newly created policy starts with no
        // mappers, notifiers or partition properties.
        return query.getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }

    /**
     * Adds the mapper of a class.
     *
     * @throws HighAvailabilityException when the class has a mapper in this policy
     */
    void addMapper(String className, String mapper) throws HighAvailabilityException {
        if (mappers.containsKey(className)) {
            throw new HighAvailabilityException("Class " + className + " already has a mapper in policy " + name);
        }
        mappers.put(className, mapper);
    }

    public void createHashMapperByField(String className, String field) throws HighAvailabilityException {
        // Only a text description of the mapper is stored, with the field name included.
        addMapper(className, "hash by field " + field);
    }

    public void createRoundRobinMapper(String className) throws HighAvailabilityException {
        addMapper(className, "round robin");
    }

    public void addQuorumNotifierClassName(String className) throws HighAvailabilityException {
        // Duplicate class names throw rather than being silently ignored, so calling this twice
        // with one name fails.
        if (quorumNotifierClassNames.contains(className)) {
            throw new HighAvailabilityException("Quorum notifier " + className + " is already in policy " + name);
        }
        quorumNotifierClassNames.add(className);
    }

    /**
     * Replaces any earlier properties; the object is kept by reference, so later changes by the
     * caller show here.
     */
    public void setPartitionProperties(PartitionProperties partitionProperties) {
        this.partitionProperties = partitionProperties;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [name=" + name + ", mappers=" + mappers + ", quorumNotifierClassNames="
                + quorumNotifierClassNames + ", partitionProperties=" + partitionProperties;
    }
}

/*
 * Holds the runtime execution settings as one managed object. Both lookups query the unique ByName
 * index with the fixed key "Execution", so every caller reaches the same instance, which groups
 * the transaction, data transport and per-node-type settings.
 */
package com.tibco.ep.dtm.configuration.runtime;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;

/**
 * The execution settings.
 *
 */
@Managed
@Key(name = "ByName", unique = true, fields = { "name" })
public class Execution {
    Execution(
        @KeyField(fieldName = "name") String name
    ) {
        this.name = name;
    }

    // Reads the single Execution under a read lock; the query fills only the name field, so the
    // key constant is the whole lookup.
    public static Execution get() {
        KeyManager<Execution> keyManager = new KeyManager<Execution>();
        KeyQuery<Execution> keyQuery = keyManager.createKeyQuery(Execution.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("name", key);
        keyQuery.defineQuery(keyFieldValueList);
        return keyQuery.getSingleResult(LockMode.READLOCK);
    }

    // Returns the existing Execution or makes one; it passes null for extra fields because name,
    // the constructor's only key field, already comes from the query.
    public static Execution getOrCreate() {
        KeyManager<Execution> keyManager = new KeyManager<Execution>();
        KeyQuery<Execution> keyQuery = keyManager.createKeyQuery(Execution.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("name", key);
        keyQuery.defineQuery(keyFieldValueList);
        return keyQuery.getOrCreateSingleResult(LockMode.READLOCK, null);
    }

    private static final String key = "Execution";
    final public String name; // key
    // Built with each new Execution, so these settings start at their own field defaults, whereas
    // nodeTypes stays null until it is assigned.
    public Transaction transaction = new Transaction();
    public DataTransport dataTransport = new DataTransport();
    public Map<NodeType> nodeTypes;

    @Override
    public String toString() {
        return  "Execution ["                        +
                    "name=" + this.name + ", "       +
                    "transaction=" + this.transaction + ", " +
                    "dataTransport=" + this.dataTransport + ", " +
                    "nodeTypes=" + this.nodeTypes +
                "]";
    }
}

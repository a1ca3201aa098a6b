/*
 * Stores each router as a managed object under a unique name, together with the class that
 * implements it. get reads an existing router, and getOrCreate makes one when the name is missing;
 * both go through the unique ByName index.
 */
package com.tibco.ep.dtm.configuration.runtime;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;

/**
 * A named DTM router, identified by its class name.
 *
 */
@Managed
@Key(name = "ByName", unique = true, fields = { "name" })
public class Router {
    Router(
        @KeyField(fieldName = "name") String name
    ) {
        this.name = name;
    }

    public static Router get(String name) {
        KeyManager<Router> keyManager = new KeyManager<Router>();
        KeyQuery<Router> keyQuery = keyManager.createKeyQuery(Router.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("name", name);
        keyQuery.defineQuery(keyFieldValueList);
        return keyQuery.getSingleResult(LockMode.READLOCK);
    }

    // Passes null extra fields because name is the constructor's only key field; className is not
    // set here, so a new router keeps it null until it is assigned.
    public static Router getOrCreate(String name) {
        KeyManager<Router> keyManager = new KeyManager<Router>();
        KeyQuery<Router> keyQuery = keyManager.createKeyQuery(Router.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("name", name);
        keyQuery.defineQuery(keyFieldValueList);
        return keyQuery.getOrCreateSingleResult(LockMode.READLOCK, null);
    }

    // Set once in the constructor and matched by the unique ByName index, so no two routers can
    // share a name.
    final public String name; // key
    public String className;

    @Override
    public String toString() {
        return "Router [" +
                    "name=" + this.name + ", " +
                    "className=" + this.className +
                "]";
    }
}

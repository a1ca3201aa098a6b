package com.tibco.ep.dtm.enginenotifier;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;

/**
 * Managed single entity per engine used only for locking.
 * 
 * Used in EngineNotification so that only one notification
 * per-engine is delivered at any time.
 */
@Managed
@Key(name = "ByName", fields = "m_engineName", unique = true, ordered = false)
public class EngineNotificationLock {

    /**
     * Key field of the unique ByName key, so at most one lock object exists per engine name.
     */
    private final String m_engineName;

    /**
     * Returns the existing instance or a newly created one, write-locked. A second caller for the
     * same name blocks until the lock is released.
     */
    static EngineNotificationLock getLock(String engineName) {

        KeyManager<EngineNotificationLock> km = new KeyManager<EngineNotificationLock>();
        KeyQuery<EngineNotificationLock> kq = km.createKeyQuery(EngineNotificationLock.class, "ByName");
            KeyFieldValueList fields = new KeyFieldValueList();
            fields.add("m_engineName", engineName);
            kq.defineQuery(fields);

        // Get or create the instance for the engine, write locked
        return kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }

    // Private constructor, only invoked from the key query
    private EngineNotificationLock(
                @KeyField(fieldName = "m_engineName") String engineName) {
        // Called by getOrCreateSingleResult with the name from the query.
        m_engineName = engineName;
    }
}

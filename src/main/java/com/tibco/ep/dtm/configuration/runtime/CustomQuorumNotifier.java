/*
 * Managed object, unique by name, that stores the class name of a quorum notifier.
 * DataDistributionPolicy.activate looks up each listed notifier with get, adds its
 * notifierClassName to the built policy, and fails if the lookup returns null.
 */
package com.tibco.ep.dtm.configuration.runtime;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;

@Managed
@Key(unique = true, name = "ByName", fields = "name")
public class CustomQuorumNotifier {

	final public String name;
	public String notifierClassName;

	CustomQuorumNotifier(@KeyField(fieldName="name") String name) {
		this.name = name;
	}

	public static CustomQuorumNotifier get(String name) {
		KeyManager<CustomQuorumNotifier> keyManager = new KeyManager<>();
		KeyQuery<CustomQuorumNotifier> keyQuery = keyManager.createKeyQuery(CustomQuorumNotifier.class, "ByName");
		KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
		keyFieldValueList.add("name", name);
		keyQuery.defineQuery(keyFieldValueList);
		return keyQuery.getSingleResult(LockMode.READLOCK);
	}

	/**
	 * Unlike get, this creates an object holding only the name when none matches, so
	 * notifierClassName stays null until it is assigned.
	 */
	public static CustomQuorumNotifier getOrCreate(String name) {
		KeyManager<CustomQuorumNotifier> keyManager = new KeyManager<>();
		KeyQuery<CustomQuorumNotifier> keyQuery = keyManager.createKeyQuery(CustomQuorumNotifier.class, "ByName");
		KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
		keyFieldValueList.add("name", name);
		keyQuery.defineQuery(keyFieldValueList);
		return keyQuery.getOrCreateSingleResult(LockMode.READLOCK, null);
	}

	@Override
	public String toString() {
		return "NewCustomQuorumNotifier [name=" + name + ", notifierClassName=" + notifierClassName + "]";
	}

	
}

/*
 * Managed object, unique by name, that groups the round-robin, distributed-hash and custom mapper
 * entries read by DataDistributionPolicy.activate. Any of the three arrays may be null, and
 * activate checks each one before iterating.
 */
package com.tibco.ep.dtm.configuration.runtime;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;

import java.util.Arrays;

@Managed
@Key(unique = true, name = "ByName", fields = "name")
public class DataMapper {
	
	final public String name;
	public RoundRobinDataMapper roundRobinDataMappers[];
	public DistributedHashDataMapper distributedHashDataMappers[];
	public CustomDataMapper customDataMappers[];

	DataMapper(@KeyField(fieldName="name") String name) {
		this.name = name;
	}

	
	/**
	 * Read-locked lookup by name; unlike getOrCreate, it creates nothing.
	 */
	public static DataMapper get(String name) {
		KeyManager<DataMapper> keyManager = new KeyManager<>();
		KeyQuery<DataMapper> keyQuery = keyManager.createKeyQuery(DataMapper.class, "ByName");
		KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
		keyFieldValueList.add("name", name);
		keyQuery.defineQuery(keyFieldValueList);
		return keyQuery.getSingleResult(LockMode.READLOCK);
	}

	/**
	 * Returns the mapper named name, or creates one holding just the name when none exists. A
	 * fresh mapper has all three arrays null and so contributes nothing until they are filled.
	 */
	public static DataMapper getOrCreate(String name) {
		KeyManager<DataMapper> keyManager = new KeyManager<>();
		KeyQuery<DataMapper> keyQuery = keyManager.createKeyQuery(DataMapper.class, "ByName");
		KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
		keyFieldValueList.add("name", name);
		keyQuery.defineQuery(keyFieldValueList);
		return keyQuery.getOrCreateSingleResult(LockMode.READLOCK, null);
	}
	
	@Override
	public String toString() {
		// Arrays.toString prints "null" for an unset array, so this works on a freshly created
		// mapper.
		return "DataMapper [name=" + name + ", roundRobinDataMappers=" + Arrays.toString(roundRobinDataMappers)
				+ ", distributedHashDataMappers=" + Arrays.toString(distributedHashDataMappers) + ", customDataMappers="
				+ Arrays.toString(customDataMappers) + "]";
	}

}

/*
 * Managed entry naming a class and either a key or a field; activate prefers a non-empty field
 * over the key.
 */
package com.tibco.ep.dtm.configuration.runtime;

import com.kabira.platform.annotation.Managed;

@Managed
public class DistributedHashDataMapper {
	public String className;
	public String key;
	public String field;
	
	@Override
	public String toString() {
		return "DistributedHashDataMapper [className=" + className + ", key=" + key + ", field=" + field + "]";
	}

	
}

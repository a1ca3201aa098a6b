/*
 * Managed record of one custom mapping, which the static branch of DataDistributionPolicy.activate
 * passes to createCustomMapper.
 */
package com.tibco.ep.dtm.configuration.runtime;

import com.kabira.platform.annotation.Managed;

@Managed
public class CustomDataMapper {
	public String className;
	public String factoryClassName;
	public String value;
	
	@Override
	public String toString() {
		return "CustomDataMapper [className=" + className + ", factoryClassName=" + factoryClassName + ", value="
				+ value + "]";
	}
	

}

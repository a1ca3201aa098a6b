/*
 * A static policy, found or created by name through the parent's getOrCreate. Its mapper records
 * the factory class and value as text; for example, createCustomMapper("C", "F", "x") adds "custom
 * F(x)" for class C.
 */
package com.tibco.ep.dtm.ha;

import com.kabira.platform.annotation.KeyField;

/**
 * A policy whose partitions are named in configuration.
 */
public class StaticDataDistributionPolicy extends DataDistributionPolicy {

    StaticDataDistributionPolicy(@KeyField(fieldName = "name") String name) {
        super(name);
    }

    public static StaticDataDistributionPolicy getOrCreate(String name) throws HighAvailabilityException {
        return getOrCreate(StaticDataDistributionPolicy.class, name);
    }

    public void createCustomMapper(String className, String factoryClassName, String value)
            throws HighAvailabilityException {
        addMapper(className, "custom " + factoryClassName + "(" + value + ")");
    }

    @Override
    public String toString() {
        return super.toString() + "]";
    }
}

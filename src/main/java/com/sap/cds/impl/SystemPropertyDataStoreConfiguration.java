/*
 * Reads data store configuration properties from JVM system properties, returning null for keys
 * that are not set.
 */
package com.sap.cds.impl;

import com.sap.cds.DataStoreConfiguration;

public class SystemPropertyDataStoreConfiguration implements DataStoreConfiguration {

    @Override
    public String getProperty(String key) {
        return System.getProperty(key);
    }

}

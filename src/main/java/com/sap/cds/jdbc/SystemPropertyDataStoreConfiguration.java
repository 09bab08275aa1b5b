package com.sap.cds.jdbc;

import com.sap.cds.DataStoreConfiguration;

/**
 * {@link DataStoreConfiguration} implementation which obtains the property values from System properties
 * @see System#getProperty(String)
 */
public class SystemPropertyDataStoreConfiguration implements DataStoreConfiguration {

    @Override
    public String getProperty(String key) {
        // Returns null for keys that are not set as system properties.
        return System.getProperty(key);
    }
}

package com.sap.cds.jdbc.spi;

import com.sap.cds.DataStoreConfiguration;

/**
 * Creates the {@link DbContext} of a database; found through the service loader.
 */
public interface DbContextFactory {

	/**
	 * @param productName the database product name the JDBC driver reports
	 */
	boolean supports(String productName);

	/**
	 * The major version lets one factory serve several versions, as HANA's does for HANA Cloud.
	 */
	DbContext create(DataStoreConfiguration config, int majorVersion);

}

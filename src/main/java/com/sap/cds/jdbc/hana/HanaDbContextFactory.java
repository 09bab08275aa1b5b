/*
 * Picks the HANA context when the product name is HDB and passes the major version on to
 * HanaDbContext.
 */
package com.sap.cds.jdbc.hana;

import com.sap.cds.DataStoreConfiguration;
import com.sap.cds.jdbc.spi.DbContext;
import com.sap.cds.jdbc.spi.DbContextFactory;

public final class HanaDbContextFactory implements DbContextFactory {

	@Override
	public boolean supports(String productName) {
		return "HDB".equals(productName);
	}

	@Override
	public DbContext create(DataStoreConfiguration config, int majorVersion) {
		return new HanaDbContext(config, majorVersion);
	}
}

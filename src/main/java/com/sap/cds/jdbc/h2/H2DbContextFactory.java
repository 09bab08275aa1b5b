/*
 * Selects the H2 context when the reported product name is exactly H2; the context it creates does
 * not depend on the major version.
 */
package com.sap.cds.jdbc.h2;

import com.sap.cds.DataStoreConfiguration;
import com.sap.cds.jdbc.spi.DbContext;
import com.sap.cds.jdbc.spi.DbContextFactory;

public final class H2DbContextFactory implements DbContextFactory {

	@Override
	public boolean supports(String productName) {
		return "H2".equals(productName);
	}

	@Override
	public DbContext create(DataStoreConfiguration config, int majorVersion) {
		return new H2DbContext(config);
	}
}

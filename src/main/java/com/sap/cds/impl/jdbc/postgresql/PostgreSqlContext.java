/*
 * Builds the PostgreSQL database context. It installs a predicate mapper that rewrites IS and IS
 * NOT into null-safe distinct-from comparisons, and it reports timestamp precision as 6.
 */
package com.sap.cds.impl.jdbc.postgresql;

import com.sap.cds.CdsDataStoreConnector;
import com.sap.cds.DataStoreConfiguration;
import com.sap.cds.impl.jdbc.DbContext;
import com.sap.cds.impl.jdbc.DbContextImpl;
import com.sap.cds.impl.jdbc.DbType;

public final class PostgreSqlContext {

	private PostgreSqlContext() {};

	public static DbContext getInstance(DataStoreConfiguration dataStoreConfiguration) {
		return DbContextImpl.create(DbType.POSTGRES, dataStoreConfiguration)
				.setPredicateMapper(new PostgresIsDistinctFromMapper())
				.setCapabilities(new CdsDataStoreConnector.Capabilities() {
					@Override
					public int timestampPrecision() {
						// Six fractional second digits, i.e. microseconds; no other capability is
						// overridden here.
						return 6;
					}
				})
				.build();
	}
}

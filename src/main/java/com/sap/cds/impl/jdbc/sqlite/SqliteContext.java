/*
 * Builds the SQLite database context from SQLite-specific parts: statement resolver, exception
 * analyzer, function mapper and binder. Predicates pass through unchanged, and the capabilities
 * report that locking is not supported.
 */
package com.sap.cds.impl.jdbc.sqlite;

import com.sap.cds.CdsDataStoreConnector;
import com.sap.cds.DataStoreConfiguration;
import com.sap.cds.impl.jdbc.DbContext;
import com.sap.cds.impl.jdbc.DbContextImpl;
import com.sap.cds.impl.jdbc.DbType;

public final class SqliteContext {

	private SqliteContext() {};

	public static DbContext getInstance(DataStoreConfiguration dataStoreConfiguration) {
		return DbContextImpl.create(DbType.SQLITE, dataStoreConfiguration)
				.setStatementResolver(new SqliteStatementResolver())
				.setExceptionAnalyzer(new SqliteExceptionAnalyzer())
				.setFunctionMapper(new SqliteFunctionMapper())
				.setPredicateMapper(p -> p) // predicates are passed through unchanged
				.setBinder(new SqliteBinder())
				.setCapabilities(new CdsDataStoreConnector.Capabilities() {
					@Override
					public boolean supportsLock() {
						// Tells callers of these capabilities that SQLite offers no row locking.
						return false;
					}
				})
				.build();
	}
}

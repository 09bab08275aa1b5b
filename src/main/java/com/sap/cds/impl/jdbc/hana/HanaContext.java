/*
 * Builds the HANA database context by registering its table name, statement and search resolvers,
 * its exception analyzer and its binder; the search resolver is passed as a constructor reference,
 * so the builder creates the instances.
 */
package com.sap.cds.impl.jdbc.hana;

import com.sap.cds.DataStoreConfiguration;
import com.sap.cds.impl.jdbc.DbContext;
import com.sap.cds.impl.jdbc.DbContextImpl;
import com.sap.cds.impl.jdbc.DbType;

public final class HanaContext {
	private HanaContext() {
	}

	public static DbContext getInstance(DataStoreConfiguration dataStoreConfiguration) {
		return DbContextImpl
				.create(DbType.HANA, dataStoreConfiguration)
				.setTableNameResolver(new HanaTableNameResolver())
				.setStatementResolver(new HanaStatementResolver(dataStoreConfiguration))
				.setExceptionAnalyzer(new HanaExceptionAnalyzer())
				.setSearchResolver(HanaSearchResolver::new)
				.setBinder(new HanaBinder())
				.build();
	}
}

package com.sap.cds.impl;

import com.sap.cds.DataStoreConfiguration;
import com.sap.cds.SessionContext;
import com.sap.cds.jdbc.spi.DbContext;
import com.sap.cds.jdbc.spi.TableNameResolver;
import com.sap.cds.reflect.CdsModel;

/**
 * What a statement is processed with: the model, the database, the session and the settings.
 */
public interface Context {

	/**
	 * The model that the statements of this context are resolved against.
	 */
	CdsModel getCdsModel();

	DbContext getDbContext();

	SessionContext getSessionContext();

	/**
	 * These are the settings passed to ContextImpl, or settings read from system properties when
	 * none were given.
	 */
	DataStoreConfiguration getDataStoreConfiguration();

	/**
	 * @return the resolver of table names for the locale of the session
	 */
	TableNameResolver getTableNameResolver();

}

/*
 * Bundles the model, the database context, the session and the data store settings that statement
 * processing needs, and builds a table name resolver for the session's locale at construction.
 * Instances come only from the static context factories. The shorter factory falls back to a new
 * SystemPropertyDataStoreConfiguration. All fields are final, so a context keeps the same parts
 * for its whole lifetime.
 */
package com.sap.cds.impl;

import com.sap.cds.DataStoreConfiguration;
import com.sap.cds.SessionContext;
import com.sap.cds.jdbc.spi.DbContext;
import com.sap.cds.jdbc.spi.TableNameResolver;
import com.sap.cds.reflect.CdsModel;

public final class ContextImpl implements Context {

	private final CdsModel model;
	private final DbContext dbContext;
	private final SessionContext session;
	private final DataStoreConfiguration config;
	private final TableNameResolver tableNameResolver;

	private ContextImpl(CdsModel model, DbContext dbContext, SessionContext session,
			DataStoreConfiguration config) {
		this.model = model;
		this.dbContext = dbContext;
		this.session = session;
		this.config = config;
		// The resolver is created once, from the locale value read here, and is then reused for
		// every call. A null dbContext or session makes this line throw NullPointerException.
		this.tableNameResolver = dbContext.createTableNameResolver(session.getLocale());
	}

	public static Context context(CdsModel model, DbContext dbContext, SessionContext session,
			DataStoreConfiguration config) {
		return new ContextImpl(model, dbContext, session, config);
	}

	public static Context context(CdsModel model, DbContext dbContext, SessionContext session) {
		// Without explicit settings, each call creates its own new
		// SystemPropertyDataStoreConfiguration.
		return context(model, dbContext, session, new SystemPropertyDataStoreConfiguration());
	}

	@Override
	public CdsModel getCdsModel() {
		return model;
	}

	@Override
	public DbContext getDbContext() {
		return dbContext;
	}

	@Override
	public SessionContext getSessionContext() {
		return session;
	}

	@Override
	public DataStoreConfiguration getDataStoreConfiguration() {
		return config;
	}

	@Override
	public TableNameResolver getTableNameResolver() {
		return tableNameResolver;
	}

}

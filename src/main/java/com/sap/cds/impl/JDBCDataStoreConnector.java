/*
 * Builds data stores that reach a database through JDBC. The builder collects a connection
 * supplier, either given directly or wrapped around a DataSource, together with the settings.
 * build() then derives a DbContext from them. On each connect the connector wraps its parts with
 * the session into a Context, creates a JDBCClient on that context and the caller's transaction
 * manager, and returns a CdsDataStoreImpl over both. Capabilities come from the DbContext.
 */
package com.sap.cds.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Supplier;

import javax.sql.DataSource;

import com.sap.cds.CdsCommunicationException;
import com.sap.cds.CdsDataStore;
import com.sap.cds.CdsDataStoreConnector;
import com.sap.cds.DataStoreConfiguration;
import com.sap.cds.SessionContext;
import com.sap.cds.connector.CdsDataStoreConnectorBuilder;
import com.sap.cds.jdbc.spi.DbContext;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.transaction.TransactionManager;

/**
 * Connects data stores to a database through JDBC connections that the caller gives, in the
 * transactions of the caller's transaction manager.
 */
public class JDBCDataStoreConnector implements CdsDataStoreConnector, ConnectedDataStoreConnector {

	private final CdsModel model;
	private final TransactionManager transactionManager;
	private final Supplier<Connection> connectionSupplier;
	private final DataStoreConfiguration config;
	private final DbContext dbContext;

	private JDBCDataStoreConnector(CdsModel model, TransactionManager transactionManager,
			Supplier<Connection> connectionSupplier, DataStoreConfiguration config, DbContext dbContext) {
		this.model = model;
		this.transactionManager = transactionManager;
		this.connectionSupplier = connectionSupplier;
		this.config = config;
		this.dbContext = dbContext;
	}

	public static CdsDataStoreConnectorBuilder create(CdsModel model, TransactionManager transactionManager) {
		return new Builder(model, transactionManager);
	}

	@Override
	public CdsDataStore connect(SessionContext session) {
		// Each call makes a fresh context and client. Data stores for different sessions share the
		// supplier, the transaction manager and the DbContext, but no client.
		Context context = ContextImpl.context(model, dbContext, session, config);
		ConnectedClient client = create(context);
		client.setSessionContext(session);
		return new CdsDataStoreImpl(context, client);
	}

	@Override
	public ConnectedClient create(Context context) {
		return new JDBCClient(context, connectionSupplier, transactionManager);
	}

	@Override
	public Capabilities capabilities() {
		return dbContext.getCapabilities();
	}

	private static final class Builder implements CdsDataStoreConnectorBuilder {

		private final CdsModel model;
		private final TransactionManager transactionManager;
		private Supplier<Connection> connectionSupplier;
		/**
		 * Stays a SystemPropertyDataStoreConfiguration unless config(...) replaces it. config(...)
		 * stores whatever it is given.
		 */
		private DataStoreConfiguration config = new SystemPropertyDataStoreConfiguration();

		private Builder(CdsModel model, TransactionManager transactionManager) {
			this.model = model;
			this.transactionManager = transactionManager;
		}

		@Override
		public CdsDataStoreConnectorBuilder connection(Supplier<Connection> connectionSupplier) {
			this.connectionSupplier = connectionSupplier;
			return this;
		}

		@Override
		public CdsDataStoreConnectorBuilder dataSource(DataSource dataSource) {
			// The DataSource is asked for a connection only when the supplier is called, not here.
			// A SQLException at that point becomes a CdsCommunicationException with the original
			// as its cause. A later call to connection(...) or dataSource(...) replaces this
			// supplier.
			return connection(() -> {
				try {
					return dataSource.getConnection();
				} catch (SQLException e) {
					throw new CdsCommunicationException("Cannot obtain connection to DB", e);
				}
			});
		}

		@Override
		public CdsDataStoreConnectorBuilder config(DataStoreConfiguration config) {
			this.config = config;
			return this;
		}

		@Override
		public CdsDataStoreConnector build() {
			// Without a supplier, build fails with IllegalStateException before any DbContext is
			// looked up.
			if (connectionSupplier == null) {
				throw new IllegalStateException("The connector needs a connection supplier or a data source");
			}
			// The DbContext is looked up once per build, from the current settings and supplier.
			// The new connector gets these references, so builder calls made after build() do not
			// change it.
			DbContext dbContext = DbContextFactoryRegister.context(config, connectionSupplier);
			return new JDBCDataStoreConnector(model, transactionManager, connectionSupplier, config, dbContext);
		}

	}

}

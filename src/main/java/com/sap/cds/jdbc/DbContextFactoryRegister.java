/*
 * Picks a DbContext for a database by asking each DbContextFactory found by the service loader
 * whether it supports the database product name, and uses the first one that does. The
 * connection-based overload reads that name from the JDBC metadata and closes the connection
 * afterwards.
 */
package com.sap.cds.jdbc;

import com.google.common.annotations.VisibleForTesting;
import com.sap.cds.Cds4jServiceLoader;
import com.sap.cds.CdsCommunicationException;
import com.sap.cds.CdsDataStoreException;
import com.sap.cds.DataStoreConfiguration;
import com.sap.cds.jdbc.spi.DbContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.function.Supplier;

/**
 * Registry for supported {@link DbContextFactory} implementations
 */
public class DbContextFactoryRegister {

	/**
	 * Factories are loaded once per thread on first use and reused for later lookups on that
	 * thread.
	 */
	private static final ThreadLocal<Collection<DbContextFactory>> registeredCandidates = ThreadLocal
			.withInitial(() -> Cds4jServiceLoader.loadAll(DbContextFactory.class));

	private DbContextFactoryRegister() {
	}

	public static DbContext context(DataStoreConfiguration dataStoreConfiguration, Supplier<Connection> ds) {
		try (Connection conn = ds.get()) {
			String dbName = conn.getMetaData().getDatabaseProductName();
			return context(dataStoreConfiguration, dbName);
		} catch (SQLException e) {
			// An SQLException from reading the metadata or closing the connection surfaces as a
			// communication error.
			throw new CdsCommunicationException("Cannot obtain connection to DB", e);
		}
	}

	@VisibleForTesting
	static DbContext context(DataStoreConfiguration dataStoreConfiguration, String productName) {
		// The order of the loaded collection decides the winner when several factories support the
		// name; if none does, this throws.
		return registeredCandidates.get().stream()
				.filter(f -> f.supports(productName))
				.map(f -> f.create(dataStoreConfiguration))
				.findFirst()
				.orElseThrow(() -> new CdsDataStoreException("Unsupported DB " + productName));
	}
}

package com.sap.cds.impl;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ServiceLoader;

import com.sap.cds.CdsDataStore;
import com.sap.cds.CdsDataStoreConnector;
import com.sap.cds.SessionContext;
import com.sap.cds.connector.CdsDataStoreConnectorFactory;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;
import com.sap.cds.transaction.TransactionManager;

/**
 * A database, in-memory SQLite unless another URL is given, with the tables of the test model, one connection in a
 * transaction, and a data store connected to it as a host connects it.
 */
class TestDatabase implements TransactionManager, AutoCloseable {

	/**
	 * The DDL is split on ";" before it runs, so no statement here may contain a semicolon inside
	 * a quoted name or literal. The drops make the constructor repeatable on a database that
	 * already has these tables.
	 */
	static final String DDL = """
			DROP TABLE IF EXISTS "my_Books";
			DROP TABLE IF EXISTS "my_Authors";
			DROP TABLE IF EXISTS "my_Reviews";
			CREATE TABLE "my_Books" ("ID" INTEGER PRIMARY KEY, "title" VARCHAR(111) NOT NULL, "stock" INTEGER, "author_ID" INTEGER);
			CREATE TABLE "my_Authors" ("ID" INTEGER PRIMARY KEY, "name" VARCHAR(100));
			CREATE TABLE "my_Reviews" ("ID" VARCHAR(36) PRIMARY KEY, "book_ID" INTEGER, "rating" INTEGER);
			""";

	final Connection connection;
	final CdsModel model;
	final CdsDataStoreConnector connector;
	final CdsDataStore store;
	boolean active = true;

	TestDatabase() throws SQLException, IOException {
		this("jdbc:sqlite::memory:");
	}

	/**
	 * @param url the JDBC URL of a database whose tables of the test model are created anew
	 */
	TestDatabase(String url) throws SQLException, IOException {
		connection = DriverManager.getConnection(url);
		try (Statement stmt = connection.createStatement()) {
			// The text after the last ";" is whitespace only, and the isBlank check skips it.
			for (String ddl : DDL.split(";")) {
				if (!ddl.isBlank()) {
					stmt.execute(ddl);
				}
			}
		}
		// This comes after the DDL, so the tables are committed in auto-commit mode. Everything
		// the store runs afterwards stays in one open transaction on this connection.
		connection.setAutoCommit(false);
		try (InputStream csn = getClass().getResourceAsStream("/model.json")) {
			model = CdsModelReader.read(csn);
		}
		// This throws NoSuchElementException if no connector factory is on the class path; if
		// there are several, the first one found is used.
		connector = ServiceLoader.load(CdsDataStoreConnectorFactory.class).findFirst().orElseThrow()
				.create(model, this).connection(() -> unclosable(connection)).build();
		store = connector.connect(SessionContext.create());
	}

	/**
	 * @return the connection behind a proxy whose close does nothing, as the connection belongs to
	 *         the transaction
	 */
	static Connection unclosable(Connection connection) {
		// Every method except close goes to the real connection, so the store can close its handle
		// after each use while the transaction stays open.
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, method, args) -> "close".equals(method.getName()) ? null : method.invoke(connection, args));
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public void setRollbackOnly() {
		// Nothing sets active back to true, so a rollback-only mark lasts until this database is
		// closed.
		active = false;
	}

	@Override
	public void close() throws SQLException {
		// This is the only place that closes the real connection. For in-memory SQLite, and for H2
		// "mem:" without a close delay, closing the last connection discards the data.
		connection.close();
	}

}

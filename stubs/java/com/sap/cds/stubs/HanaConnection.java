package com.sap.cds.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a HANA server, which does not run here: its connections say they are HANA (product
 * name HDB, major version 4), record the SQL they are to prepare and fail, so that the SQL the
 * library writes for HANA can be checked.
 */
public class HanaConnection {

	private final List<String> sql = new ArrayList<>();

	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
	}

	/**
	 * @return a connection that records the SQL of each statement it is to prepare, then fails
	 */
	public Connection connect() {
		DatabaseMetaData metaData = proxy(DatabaseMetaData.class, (p, m, a) -> switch (m.getName()) {
		case "getDatabaseProductName" -> "HDB";
		case "getDatabaseMajorVersion" -> 4;
		default -> null;
		});
		return proxy(Connection.class, (p, m, a) -> switch (m.getName()) {
		case "getMetaData" -> metaData;
		case "prepareStatement" -> {
			sql.add((String) a[0]);
			throw new SQLException("no HANA server");
		}
		// Reports auto-commit off, unlike a new JDBC connection, which starts in auto-commit mode.
		case "getAutoCommit", "isClosed" -> false;
		default -> null;
		});
	}

	/**
	 * @return the SQL of the statements prepared so far, in their order
	 */
	public List<String> sql() {
		return sql;
	}

}

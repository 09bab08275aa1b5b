/*
 * Defines session_context(key) on a connection and returns a context variable as text. The SQL key
 * is first translated to the variable name used in the map given to the constructor, and that map
 * is read on every call.
 */
package com.sap.cds.jdbc.sqlite.functions;

import java.sql.SQLException;
import java.util.Map;

import org.sqlite.Function;
import org.sqlite.SQLiteConnection;

/**
 * SQLite function {@code session_context(key)} which resolves a session
 * variable from the given context variables.
 */
public class SessionContextFunction extends Function {

	private Map<String, Object> contextVariables;

	public SessionContextFunction(Map<String, Object> contextVariables) {
		this.contextVariables = contextVariables;
	}

	public void register(SQLiteConnection sqliteConn) throws SQLException {
		Function.create(sqliteConn, "session_context", this);
	}

	@Override
	protected void xFunc() throws SQLException {
		final String sqliteKey = value_text(0);
		// Aliases share one name: $at.from and $valid.from both read VALID-FROM, while an unknown
		// key maps to null.
		final String key = switch (sqliteKey) {
			case "$now" -> "NOW";
			case "$tenant" -> "TENANT";
			case "$at.from", "$valid.from" -> "VALID-FROM";
			case "$at.to", "$valid.to" -> "VALID-TO";
			case "$user.id" -> "APPLICATIONUSER";
			case "$user.locale" -> "LOCALE";
			default -> null;
		};
		final Object val = contextVariables.get(key);
		// A value is returned through its toString; a missing or null value gives SQL NULL.
		if (val != null) {
			result(val.toString());
		} else {
			result();
		}
	}
	
}

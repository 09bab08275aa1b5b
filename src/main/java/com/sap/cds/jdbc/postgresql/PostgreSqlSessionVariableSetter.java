/*
 * Sets PostgreSQL session variables under the CAP. prefix by running SET SESSION statements. A
 * single key runs one statement, while a map has its statements joined with semicolons and sent in
 * one executeUpdate call.
 */
package com.sap.cds.jdbc.postgresql;

import com.sap.cds.impl.sql.SQLHelper;
import com.sap.cds.jdbc.spi.SessionVariableSetter;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class PostgreSqlSessionVariableSetter implements SessionVariableSetter{

	public void set(Connection conn, String key, String value) throws SQLException {
		String sql = sql(key, value);
		try (Statement stmt = conn.createStatement()) {
			stmt.executeUpdate(sql);
		}
	}

	@Override
	public void set(Connection conn, Map<String, Object> contextVariables) throws SQLException {
		// A null map value becomes null, which yields TO DEFAULT and resets the variable instead
		// of setting it.
		String sql = contextVariables.entrySet().stream()
			.map(e -> sql(e.getKey(), Objects.toString(e.getValue(), null)))
			.collect(Collectors.joining(";\n "));

    	try (Statement stmt = conn.createStatement()) {
    		stmt.executeUpdate(sql);
    	}
	}
	
	private static String sql(String key, String value) {
		StringBuilder builder = new StringBuilder();
		builder.append("SET SESSION CAP.");
		// Hyphens become underscores and the name is appended as it stands, so key VALID-FROM with
		// value 2020 gives SET SESSION CAP.VALID_FROM = plus the literal that SQLHelper.literal
		// makes of 2020.
		String name = key.replace("-", "_");
		builder.append(name);
		
		if (value == null) {
			builder.append(" TO DEFAULT");
		}
		else {
			builder.append(" = ").append(SQLHelper.literal(value));
		}
		
		return builder.toString();
	}
}

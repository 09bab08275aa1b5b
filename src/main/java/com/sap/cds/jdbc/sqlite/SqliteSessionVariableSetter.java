/*
 * Exposes session variables to SQLite SQL through a session_context(key) function, created on the
 * connection on every set call and answering from the variables given in that call.
 */
package com.sap.cds.jdbc.sqlite;

import com.google.common.collect.Maps;
import com.sap.cds.jdbc.spi.SessionVariableSetter;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.sqlite.Function;
import org.sqlite.SQLiteConnection;

public class SqliteSessionVariableSetter implements SessionVariableSetter{

	/**
	 * Wraps the single pair in a one-entry map, so the function it creates knows only this one
	 * key.
	 */
	public void set(Connection conn, String key, String value) throws SQLException{
		set(conn, Collections.<String, Object>singletonMap(key, value));
	}
	
	@Override
	public void set(Connection conn, Map<String, Object> contextVariables) throws SQLException {
		SQLiteConnection sqliteCon = conn.unwrap(SQLiteConnection.class);
		// Maps.transformValues returns a lazy view, so each lookup converts its value to a string
		// when read, and null values stay null.
		Function.create(sqliteCon, "session_context", new SessionContextFunction(Maps.transformValues(contextVariables, v -> Objects.toString(v, null))));
	}
	
	private static class SessionContextFunction extends Function {
		private Map<String, String> contextVariables;

		public SessionContextFunction(Map<String, String> contextVariables) {
			this.contextVariables = contextVariables;
		}


		protected void xFunc() throws SQLException {
	    	String key = value_text(0);
	    	// Only the keys listed here are answered. Both the $valid and $at aliases read
	    	// VALID-FROM or VALID-TO, and any other key returns SQL NULL through result().
	    	switch(key) {
	    		case "$user.id":
	    			result(contextVariables.get("APPLICATIONUSER"));
	    			break;
	    		case "$user.locale":
	    			result(contextVariables.get("LOCALE"));
	    			break;
	    		case "$valid.from":
	    		case "$at.from":
	    			// Expects the JDBC timestamp text "yyyy-mm-dd hh:mm:ss[.f...]", read in the
	    			// JVM default zone and returned as an ISO-8601 UTC instant; unset is NULL.
	    			result(sqlTimestampToIso8601(contextVariables.get("VALID-FROM")));
	    			break;
	    		case "$valid.to":
	    		case "$at.to":
	    			result(sqlTimestampToIso8601(contextVariables.get("VALID-TO")));
	    			break;
	    		default:
	    			result();
		    }
			
		}
		
		private static String sqlTimestampToIso8601(String iso9075) {
			// Timestamp.valueOf reads the text in the JVM default zone, so 2020-01-01 00:00:00 in
			// a UTC+1 zone yields 2019-12-31T23:00:00Z. Text in any other layout makes valueOf
			// throw IllegalArgumentException.
			return iso9075 == null ? null : Timestamp.valueOf(iso9075).toInstant().toString();
		}
	}

}

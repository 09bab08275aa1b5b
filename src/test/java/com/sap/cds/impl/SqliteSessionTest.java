/*
 * Checks that connecting with a SessionContext writes the user, locale, tenant, valid-from and now
 * values into SQLite session variables, which session_context() can read. setSessionContext
 * replaces them, and statements can compare with $user.id. SqliteSessionVariableSetter given only
 * APPLICATIONUSER sets the user and leaves the other four NULL.
 */
package com.sap.cds.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.cds.CdsDataStore;
import com.sap.cds.SessionContext;
import com.sap.cds.jdbc.sqlite.SqliteSessionVariableSetter;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;

class SqliteSessionTest {

	/**
	 * Reads the five variables in one query on the test's own connection and returns them as
	 * strings in a fixed order: user, locale, tenant, valid-from, now.
	 */
	private static List<String> sessionContext(TestDatabase db) throws SQLException {
		List<String> values = new ArrayList<>();
		try (Statement stmt = db.connection.createStatement(); ResultSet rs = stmt.executeQuery(
				"SELECT session_context('$user.id'), session_context('$user.locale'), session_context('$tenant'), "
						+ "session_context('$valid.from'), session_context('$now')")) {
			rs.next();
			// JDBC columns are numbered from 1.
			for (int i = 1; i <= 5; i++) {
				values.add(rs.getString(i));
			}
		}
		return values;
	}

	@Test
	void pushesSessionToDatabaseAndStatements() throws Exception {
		try (TestDatabase db = new TestDatabase()) {
			Instant now = Instant.parse("2026-01-02T03:04:05Z");
			CdsDataStore store = db.connector.connect(SessionContext.create().user("alice").locale(Locale.GERMANY)
					.tenant("t1").validFrom(Instant.parse("2020-01-01T00:00:00Z")).now(now));
			// Locale.GERMANY comes back as just "de", and instants come back as ISO-8601 text
			// ending in Z.
			assertEquals(List.of("alice", "de", "t1", "2020-01-01T00:00:00Z", "2026-01-02T03:04:05Z"),
					sessionContext(db));

			// Only the user differs from the first context, so only index 0 is checked.
			store.setSessionContext(SessionContext.create().user("bob").locale(Locale.GERMANY).tenant("t1")
					.validFrom(Instant.parse("2020-01-01T00:00:00Z")).now(now));
			assertEquals("bob", sessionContext(db).get(0));

			// The title equals the new session user, so the where with $user.id matches exactly
			// one row.
			store.execute(Insert.into("my.Books").entry(Map.of("ID", 1, "title", "bob")));
			assertEquals(1, store.execute(Select.from("my.Books").where(b -> b.get("title").eq(CQL.get("$user.id"))))
					.rowCount());

			// the setter of plain text values leaves an unset validity NULL
			new SqliteSessionVariableSetter().set(db.connection, Map.of("APPLICATIONUSER", "carol"));
			// Only APPLICATIONUSER is given and shows up as $user.id. The other four read back
			// null.
			assertEquals(Arrays.asList("carol", null, null, null, null), sessionContext(db));
		}
	}

}

/*
 * Checks how the SQLite store reads localized data. The supported_locales config either lists
 * locales or is "*". Two views are created: one picks texts by the session's $user.locale, and one
 * is fixed to German. Stores connected with a locale, whether listed or not, return names sorted
 * without regard to case. The store without a locale sorts upper case first.
 */
package com.sap.cds.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;

import com.sap.cds.CdsDataStore;
import com.sap.cds.CdsDataStoreConnector;
import com.sap.cds.SessionContext;
import com.sap.cds.connector.CdsDataStoreConnectorFactory;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;

class SqliteLocalizedTest {

	/**
	 * Reads every genre name, sorted by name ascending.
	 */
	private static List<Object> names(CdsDataStore store) {
		return store.execute(Select.from("my.Genres").columns("name").orderBy(CQL.get("name").asc())).stream()
				.map(r -> r.get("name")).toList();
	}

	/**
	 * Each call builds a new connector on the shared connection, and its config answers only the
	 * supported_locales key.
	 */
	private static CdsDataStoreConnector connector(TestDatabase db, String supportedLocales) {
		return ServiceLoader.load(CdsDataStoreConnectorFactory.class).findFirst().orElseThrow().create(db.model, db)
				.connection(() -> TestDatabase.unclosable(db.connection))
				.config(key -> "supported_locales".equals(key) ? supportedLocales : null).build();
	}

	@Test
	void readsLocalizedViewsOfSupportedLocalesAndCollates() throws Exception {
		try (TestDatabase db = new TestDatabase()) {
			try (Statement stmt = db.connection.createStatement()) {
				stmt.execute("CREATE TABLE \"my_Genres\" (\"node_id\" INTEGER PRIMARY KEY, \"parent_id\" INTEGER, \"name\" VARCHAR(20))");
				stmt.execute("CREATE TABLE \"my_Genres_texts\" (\"node_id\" INTEGER, \"locale\" VARCHAR(14), \"name\" VARCHAR(20))");
				// The generic view joins texts on session_context('$user.locale'), which the store
				// fills from the session. The German view compares with the constant 'de'.
				stmt.execute("CREATE VIEW \"localized_my_Genres\" AS SELECT g.\"node_id\", g.\"parent_id\", "
						+ "COALESCE(t.\"name\", g.\"name\") AS \"name\" FROM \"my_Genres\" g LEFT JOIN \"my_Genres_texts\" t "
						+ "ON t.\"node_id\" = g.\"node_id\" AND t.\"locale\" = session_context('$user.locale')");
				stmt.execute("CREATE VIEW \"localized_de_my_Genres\" AS SELECT g.\"node_id\", g.\"parent_id\", "
						+ "COALESCE(t.\"name\", g.\"name\") AS \"name\" FROM \"my_Genres\" g "
						+ "LEFT JOIN \"my_Genres_texts\" t ON t.\"node_id\" = g.\"node_id\" AND t.\"locale\" = 'de'");
				// Only genre 2 has a translation, and only for 'de'.
				stmt.execute("INSERT INTO \"my_Genres_texts\" VALUES (2, 'de', 'Banane')");
			}
			db.store.execute(Insert.into("my.Genres").entries(List.of(Map.of("node_id", 1, "name", "apple"),
					Map.of("node_id", 2, "name", "banana"), Map.of("node_id", 3, "name", "Cherry"))));

			CdsDataStoreConnector connector = connector(db, "de,fr");
			// db.store has no session locale, so the order is binary and "Cherry" sorts before
			// "apple".
			assertEquals(List.of("Cherry", "apple", "banana"), names(db.store));
			// German is a listed locale: genre 2 reads "Banane", and the order ignores case.
			assertEquals(List.of("apple", "Banane", "Cherry"),
					names(connector.connect(SessionContext.create().locale(Locale.GERMAN))));
			// Italian is not listed and has no texts, so the base names come back, still in
			// case-insensitive order.
			assertEquals(List.of("apple", "banana", "Cherry"),
					names(connector.connect(SessionContext.create().locale(Locale.ITALIAN))));
			// with all locales supported, the view filters the texts by the locale of the session
			assertEquals(List.of("apple", "Banane", "Cherry"),
					names(connector(db, "*").connect(SessionContext.create().locale(Locale.GERMAN))));
			// a statement reads the locale that the database has
			assertEquals(3, connector(db, "*").connect(SessionContext.create().locale(Locale.GERMANY))
					.execute(Select.from("my.Genres").columns("name").where(CQL.get("$user.locale").eq("de"))).rowCount());
		}
	}

}

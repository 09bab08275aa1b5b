/*
 * Exercises search on SQLite. By default a term matches any case-insensitive substring of a
 * searchable element. A search can be limited to given elements, including association paths, or
 * to none, and terms can be combined and negated. startsWith and endsWith are checked too. A
 * second store on the same connection, with exact term matching set in its config, then requires
 * the whole value to match.
 */
package com.sap.cds.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;

import com.sap.cds.CdsDataStore;
import com.sap.cds.SessionContext;
import com.sap.cds.connector.CdsDataStoreConnectorFactory;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;

class SqliteSearchTest {

	/**
	 * The helper overwrites the columns and the order of the given select, so results always list
	 * IDs in ascending order.
	 */
	private static List<Object> ids(CdsDataStore store, Select<?> select) {
		return store.execute(select.columns("ID").orderBy(CQL.get("ID").asc())).stream().map(r -> r.get("ID")).toList();
	}

	@Test
	void searchesSearchableElements() throws Exception {
		try (TestDatabase db = new TestDatabase()) {
			CdsDataStore store = db.store;
			// Book 3 has no author, so its author.name is NULL.
			store.execute(Insert.into("my.Authors").entries(List.of(Map.of("ID", 10, "name", "Emily Brontë"),
					Map.of("ID", 20, "name", "Edgar Poe"))));
			store.execute(Insert.into("my.Books").entries(List.of(Map.of("ID", 1, "title", "Wuthering Heights", "author_ID", 10),
					Map.of("ID", 2, "title", "The Raven", "author_ID", 20), Map.of("ID", 3, "title", "Heights of Poe"))));

			// "HEIGHTS" matches the titles of books 1 and 3 regardless of case.
			assertEquals(List.of(1, 3), ids(store, Select.from("my.Books").search("HEIGHTS")));
			// "wuther" matches as part of a word, and or joins the two terms.
			assertEquals(List.of(1, 2), ids(store, Select.from("my.Books").search(s -> s.has("raven").or(s.has("wuther")))));
			// Only author.name is searched: book 2's author matches, but book 3 does not, because
			// its title is not searched.
			assertEquals(List.of(2), ids(store, Select.from("my.Books").search("poe", List.of("author.name"))));
			// An empty element list together with ID 1 gives no rows.
			assertEquals(List.of(), ids(store, Select.from("my.Books").search("poe", List.of())
					.where(b -> b.get("ID").eq(1))));
			// a NULL value does not contain the term
			assertEquals(List.of(1, 3), ids(store, Select.from("my.Books").search(s -> s.has("raven").not(),
					List.of("title", "author.name"))));
			assertEquals(List.of(2), ids(store, Select.from("my.Books").where(b -> b.get("title").startsWith("The"))));
			assertEquals(List.of(3), ids(store, Select.from("my.Books").where(b -> b.get("title").endsWith("Poe"))));
			// No title ends with the literal text "?oe", so no row matches.
			assertEquals(List.of(), ids(store, Select.from("my.Books").where(b -> b.get("title").endsWith("?oe"))));

			// exact term matching compares whole values, case aside
			CdsDataStore exact = ServiceLoader.load(CdsDataStoreConnectorFactory.class).findFirst().orElseThrow()
					.create(db.model, db).connection(() -> TestDatabase.unclosable(db.connection))
					.config(key -> "cds.sql.search.termMatching".equals(key) ? "exact" : null).build()
					.connect(SessionContext.create());
			// "the raven" equals the whole title of book 2 once case is ignored.
			assertEquals(List.of(2), ids(exact, Select.from("my.Books").search("the raven")));
			// "raven" is only part of a title, so exact matching finds nothing.
			assertEquals(List.of(), ids(exact, Select.from("my.Books").search("raven")));
		}
	}

}

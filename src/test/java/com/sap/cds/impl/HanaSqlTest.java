/*
 * Asserts the SQL text the data store writes for SAP HANA. The store gets a TransactionManager
 * proxy that reports an active transaction, the HanaConnection's connect as its connection
 * supplier, config with the document store switched on, and a German session locale. Each
 * statement runs inside sqlOf, which expects it to fail and then returns the last SQL the
 * connection recorded, so each assertion sees the statement just run. The checks cover locking,
 * locale parameters, upsert, full-text search, hierarchy functions and the document-store entity
 * my.Notes.
 */
package com.sap.cds.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.sap.cds.CdsDataStore;
import com.sap.cds.SessionContext;
import com.sap.cds.connector.CdsDataStoreConnectorFactory;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.CqnBuilder;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.Upsert;
import com.sap.cds.ql.cqn.CqnLock;
import com.sap.cds.ql.hana.HANA;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;
import com.sap.cds.stubs.HanaConnection;
import com.sap.cds.transaction.TransactionManager;

/**
 * No HANA server runs here: the stand-in's connection records the SQL it is to prepare and fails.
 */
class HanaSqlTest {

	/**
	 * JUnit makes a new test instance for each test, so each test gets its own HanaConnection. The
	 * store's supplier and sqlOf share it.
	 */
	private final HanaConnection hana = new HanaConnection();

	/**
	 * Builds a JDK dynamic proxy that implements only the given interface and sends every call to
	 * the handler.
	 */
	private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
	}

	/**
	 * The statement must throw a RuntimeException. If it returned normally, the assertion would
	 * fail before any SQL was read.
	 */
	private String sqlOf(Executable statement) {
		assertThrows(RuntimeException.class, statement);
		return hana.sql().getLast();
	}

	@Test
	void writesHanaSql() throws Exception {
		CdsModel model;
		try (InputStream csn = getClass().getResourceAsStream("/model.json")) {
			model = CdsModelReader.read(csn);
		}
		// The TransactionManager proxy answers true to isActive and null to every other method,
		// and config returns "true" only for the docstore key.
		CdsDataStore store = ServiceLoader.load(CdsDataStoreConnectorFactory.class).findFirst().orElseThrow()
				.create(model, proxy(TransactionManager.class, (p, m, a) -> "isActive".equals(m.getName()) ? true : null)).connection(hana::connect)
				.config(key -> "cds.sql.hana.docstore".equals(key) ? "true" : null).build()
				.connect(SessionContext.create().locale(Locale.GERMAN));

		// contains becomes a LIKE whose bound value has backslash, percent and underscore escaped.
		// The shared lock with a wait of 5 becomes FOR SHARE LOCK WAIT 5, and the German locale
		// becomes 'LOCALE' = 'de'.
		assertEquals("SELECT T0.\"title\" , T0.\"ID\" as \"ID\" FROM \"my_Books\" T0 "
				+ "WHERE (T0.\"title\" LIKE '%' || replace(replace(replace(?, '\\', '\\\\'), '%', '\\%'), '_', '\\_') || '%' ESCAPE '\\') ORDER BY T0.\"title\" NULLS FIRST FOR SHARE LOCK WAIT 5 "
				+ "with parameters('LOCALE' = 'de')", sqlOf(() -> store.execute(Select.from("my.Books").columns("title")
						.where(b -> b.get("title").contains("x")).orderBy(CQL.get("title").asc()).lock(CqnLock.Mode.SHARED, 5))));
		assertEquals("UPSERT \"my_Books\" (\"ID\", \"title\") VALUES (?, ?) WITH PRIMARY KEY",
				sqlOf(() -> store.execute(Upsert.into("my.Books").entry(Map.of("ID", 1, "title", "A")))));
		// Each search element gets its own SCORE ... EXACT test. reviews.ID is searched in an
		// EXISTS subquery tied to the outer book through book_ID.
		assertEquals("SELECT T0.\"ID\" FROM \"my_Books\" T0 WHERE (SCORE( ? IN ( T0.\"title\" ) EXACT )) > 0 or "
				+ "EXISTS (SELECT U0.* FROM \"my_Reviews\" U0 WHERE (( U0.\"book_ID\" = T0.\"ID\" )) and "
				+ "(SCORE( ? IN ( U0.\"ID\" ) EXACT )) > 0)", sqlOf(() -> store.execute(Select.from("my.Books").columns("ID")
						.search(s -> s.has("poe").and(s.has("raven").not()), List.of("title", "reviews.ID")))));
		// Only a substring is checked. TopLevels(2) gives DEPTH 3, and with a session locale the
		// source reads localized_my_Genres.
		String hierarchy = sqlOf(() -> store.execute(Select.from("my.Genres").columns("name")
				.transformations(List.of(new HierarchyTest.TopLevels(2, Map.of())))));
		assertTrue(hierarchy.contains("HIERARCHY(SOURCE (SELECT T0.\"name\" , T0.\"node_id\" , T0.\"parent_id\" FROM "
				+ "\"localized_my_Genres\" T0) SIBLING ORDER BY \"node_id\" NULLS FIRST DEPTH 3 NO CACHE)"), hierarchy);
		// documents of the document store, selected by the filter of the ref
		assertEquals("DELETE FROM \"my_Notes\" WHERE \"ID\" = ?",
				sqlOf(() -> store.execute(CqnBuilder.get().delete("my.Notes", n -> n.filter(n.get("ID").eq(5))))));
		// A null value is bound through CAST(? AS NVARCHAR). Statements on my.Notes use no table
		// alias.
		assertEquals("UPDATE \"my_Notes\" SET \"text\" = CAST(? AS NVARCHAR) WHERE \"ID\" = ?", sqlOf(() -> store.execute(
				Update.entity("my.Notes").data(Collections.singletonMap("text", null)).where(n -> n.get("ID").eq(5)))));
		// Both values of limit(2, 1) are bound as parameters, the count for LIMIT and the skip for
		// OFFSET.
		assertEquals("SELECT \"ID\", \"text\" FROM \"my_Notes\" WHERE \"ID\" = ? LIMIT ? OFFSET ?",
				sqlOf(() -> store.execute(Select.from("my.Notes", n -> n.filter(n.get("ID").eq(5))).limit(2, 1))));
		// The filter on the aggregate's ref is written as a WHERE inside the
		// HIERARCHY_DESCENDANTS_AGGREGATE call, and the sum becomes a MEASURES entry.
		String aggregate = sqlOf(() -> store.execute(Select.from(HANA.descendantsAggregate(HANA.hierarchy(Select.from("my.Genres")),
				List.of(CQL.sum(CQL.get("size")).as("size"))).filter(CQL.get("node_id").eq(1)))));
		assertTrue(aggregate.contains("FROM HIERARCHY_DESCENDANTS_AGGREGATE(SOURCE HIERARCHY(SOURCE (SELECT T0.* FROM "
				+ "\"my_Genres\" T0) NO CACHE) MEASURES (sum(\"size\") AS size) WHERE \"node_id\" = ?)"), aggregate);
	}

}

/*
 * Each test gets a new SQLite TestDatabase with three books: IDs 1 to 3, stock 5, 0 and 12,
 * authors 10, 10 and 20. setUp checks the inserts' row counts, and tearDown closes the database.
 * The tests cover the connector's capabilities, refusing a database product it does not know, and
 * selects with keys, positional and named parameters, paging, functions, grouping and distinct.
 * They also cover typed access through the Book interface, an empty single result, rejected locks,
 * sums beyond the int range and inserts that need a transaction.
 */
package com.sap.cds.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sap.cds.CdsDataStore;
import com.sap.cds.CdsDataStoreException;
import com.sap.cds.EmptyResultException;
import com.sap.cds.Result;
import com.sap.cds.Row;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.CdsName;
import com.sap.cds.ql.CqnBuilder;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnValidationException;
import com.sap.cds.transaction.TransactionRequiredException;

class SqliteSelectInsertTest {

	interface Book {
		@CdsName("ID")
		Integer getID();

		String getTitle();
	}

	private TestDatabase db;
	private CdsDataStore store;

	@BeforeEach
	void setUp() throws Exception {
		db = new TestDatabase();
		store = db.store;
		Result one = store.execute(Insert.into("my.Books").entry(Map.of("ID", 1, "title", "Alpha", "stock", 5, "author_ID", 10)));
		Result batch = store.execute(Insert.into("my.Books").entries(List.of(
				Map.of("ID", 2, "title", "beta", "stock", 0, "author_ID", 10),
				Map.of("ID", 3, "title", "Gamma", "stock", 12, "author_ID", 20))));
		// One entry counts 1, and a batch of two counts 2 in total.
		assertEquals(1, one.rowCount());
		assertEquals(2, batch.rowCount());
	}

	@AfterEach
	void tearDown() throws Exception {
		db.close();
	}

	@Test
	void connectsToSqliteAndRejectsUnknownDatabase() {
		// The SQLite connector reports no lock support, which matches the rejected lock() below.
		assertFalse(db.connector.capabilities().supportsLock());
		// The Connection proxy answers getMetaData with a DatabaseMetaData proxy and returns null
		// for every other call. That proxy names the product "NoSuchDB" and returns 1 for every
		// other method, so build must throw CdsDataStoreException.
		Connection unknown = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, method, args) -> switch (method.getName()) {
				case "getMetaData" -> Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[] { DatabaseMetaData.class },
						(p, m, a) -> m.getName().equals("getDatabaseProductName") ? "NoSuchDB" : 1);
				default -> null;
				});
		assertThrows(CdsDataStoreException.class, () -> JDBCDataStoreConnector.create(db.model, db).connection(() -> unknown).build());
	}

	@Test
	void selectsWithClausesAndParameters() {
		assertEquals(List.of(Map.of("ID", 1, "title", "Alpha", "stock", 5, "author_ID", 10)),
				store.execute(Select.from("my.Books").byId(1)).list());
		// The positional parameter is bound to 5, and only stock 12 is greater.
		assertEquals("Gamma", store.execute(Select.from("my.Books").columns("title")
				.where(b -> b.get("stock").gt(CqnBuilder.get().support().param())), 5).single().get("title"));
		// With max 10, stocks 5 and 0 match, and descending ID puts beta before Alpha.
		assertEquals(List.of("beta", "Alpha"), titles(store.execute(Select.from("my.Books").columns("title")
				.where(b -> b.get("stock").lt(CQL.param("max"))).orderBy(CQL.get("ID").desc()), Map.of("max", 10))));
		// limit(1, 1) skips the first row in ID order and returns one row, beta.
		assertEquals(List.of("beta"), titles(store.execute(Select.from("my.Books").columns("title")
				.orderBy(CQL.get("ID").asc()).limit(1, 1))));
		assertEquals(List.of("gamma"), titles(store.execute(Select.from("my.Books")
				.columns(CQL.get("title").toLower().as("title")).where(b -> b.get("ID").eq(3)))));

		// Author 10 has two books and author 20 one, so having count > 1 keeps 10, and the count
		// comes back as a Long.
		Row group = store.execute(Select.from("my.Books").columns(CQL.get("author_ID"), CQL.count().as("n"))
				.groupBy(List.of(CQL.get("author_ID"))).having(b -> CQL.count().gt(1L))).single();
		assertEquals(Map.of("author_ID", 10, "n", 2L), group);
		assertEquals(2, store.execute(Select.from("my.Books").columns("author_ID").distinct()).rowCount());
		assertEquals("Alpha", store.execute(Select.from("my.Books").orderBy(CQL.get("title").asc())).first().get().get("title"));
		assertEquals(List.of(1, 2, 3), store.execute(Select.from("my.Books").orderBy(CQL.get("ID").asc())).streamOf(Book.class)
				.map(Book::getID).collect(Collectors.toList()));
		assertEquals("Alpha", store.execute(Select.from("my.Books").byId(1)).single(Book.class).getTitle());
		// No book has ID 9, and single on an empty result throws.
		assertThrows(EmptyResultException.class, () -> store.execute(Select.from("my.Books").byId(9)).single());
		// SQLite has no row locks
		assertThrows(CqnValidationException.class, () -> store.execute(Select.from("my.Books").lock()));

		// Two rows at 2,000,000,000 each sum to 4,000,000,000, which is beyond int, so the sum
		// comes back as a Long.
		store.execute(Update.entity("my.Books").data("stock", 2_000_000_000).where(b -> b.get("ID").le(2)));
		assertEquals(4_000_000_000L, store.execute(Select.from("my.Books").columns(CQL.sum(CQL.get("stock")).as("s"))
				.where(b -> b.get("ID").le(2))).single().get("s"));
	}

	@Test
	void insertNeedsTransaction() {
		// With db.active set to false, the insert is refused.
		db.active = false;
		assertThrows(TransactionRequiredException.class,
				() -> store.execute(Insert.into("my.Books").entry(Map.of("ID", 4, "title", "Delta"))));
	}

	private static List<Object> titles(Result result) {
		return result.stream().map(r -> r.get("title")).collect(Collectors.toList());
	}

}

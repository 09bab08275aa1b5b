/*
 * Runs one scenario against an in-memory H2 database and against a PostgreSQL URL taken from a
 * system property or a local default. It checks that the connector writes the session user into
 * the database session. It checks row counts for insert, upsert, update, delete, search and
 * filters through associations. It checks that a row lock on one connection makes a no-wait lock
 * from a second connection fail fast. It also checks that unique and not-null violations surface
 * as their own exceptions.
 */
package com.sap.cds.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import com.sap.cds.CdsDataStore;
import com.sap.cds.CdsLockTimeoutException;
import com.sap.cds.NotNullConstraintException;
import com.sap.cds.SessionContext;
import com.sap.cds.UniqueConstraintException;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.Upsert;
import com.sap.cds.ql.cqn.CqnLock;
import com.sap.cds.connector.CdsDataStoreConnectorFactory;

/**
 * Runs on an in-memory H2 database and on the PostgreSQL server of this machine, or the one the
 * system property cds.test.postgresql.url points at.
 */
class DialectsTest {

	static final String POSTGRESQL_DEFAULT = "jdbc:postgresql://localhost:5432/postgres?user=postgres";

	static final String POSTGRESQL = System.getProperty("cds.test.postgresql.url", POSTGRESQL_DEFAULT);

	static Stream<Arguments> databases() {
		// The second argument is plain SQL reading the database's own session variable, which must
		// hold the user id of the session.
		return Stream.of(Arguments.of("jdbc:h2:mem:dialects", "SELECT @applicationuser"),
				Arguments.of(POSTGRESQL, "SELECT current_setting('cap.applicationuser')"));
	}

	@ParameterizedTest
	@MethodSource("databases")
	void runsStatements(String url, String sessionUserQuery) throws Exception {
		try (TestDatabase db = new TestDatabase(url)) {
			CdsDataStore store = db.connector.connect(SessionContext.create().user("alice").locale(Locale.GERMANY));
			try (Statement stmt = db.connection.createStatement();
					ResultSet rs = stmt.executeQuery(sessionUserQuery)) {
				rs.next();
				assertEquals("alice", rs.getString(1));
			}
			// Books 1 with stock 5 and 2 without stock are inserted. The upsert raises book 1 to
			// stock 9 and inserts book 3 with stock 1, so the update then hits exactly book 3.
			store.execute(Insert.into("my.Books").entries(List.of(Map.of("ID", 1, "title", "Alpha", "stock", 5),
					Map.of("ID", 2, "title", "Beta"))));
			store.execute(Upsert.into("my.Books").entries(List.of(Map.of("ID", 1, "title", "Alpha", "stock", 9),
					Map.of("ID", 3, "title", "Gamma", "stock", 1))));
			assertEquals(1, store.execute(Update.entity("my.Books").data("stock", 4).byId(3)).rowCount());
			// No title contains a percent sign, so zero rows prove the term is matched literally,
			// not as a wildcard.
			assertEquals(0, store.execute(Select.from("my.Books").search("%")).rowCount());
			store.execute(Insert.into("my.Reviews").entry(Map.of("ID", "r1", "book_ID", 2, "rating", 5)));
			// Review r1 points to book 2, Beta; the condition on book.title reaches Books through
			// the association.
			assertEquals(1, store.execute(Update.entity("my.Reviews").data("rating", 1).where(r -> r.get("book.title").eq("Beta")))
					.rowCount());
			assertEquals(1, store.execute(Delete.from("my.Reviews").where(r -> r.get("book.title").eq(CQL.param("t"))), Map.of("t", "Beta"))
					.rowCount());
			// Books 1 (stock 9), 2 (no stock) and 3 (stock 4) remain. isNot(9) must return 2 and
			// 3, so a null stock counts as unequal.
			assertEquals(List.of(2, 3), store.execute(Select.from("my.Books").columns("ID")
					.where(b -> b.get("stock").isNot(9)).orderBy(CQL.get("ID").asc())).stream().map(r -> r.get("ID")).toList());
			assertEquals(1, store.execute(Delete.from("my.Books").where(b -> b.get("ID").eq(CQL.param("id"))), Map.of("id", 1))
					.rowCount());

			// The commit makes the rows visible to the second connection below.
			db.connection.commit();
			// The first connection holds the lock on book 2 for the rest of its transaction.
			store.execute(Select.from("my.Books").byId(2).lock());
			try (Connection other = DriverManager.getConnection(url)) {
				other.setAutoCommit(false);
				// A second store on its own connection, built by the first connector factory found
				// by ServiceLoader; the try block closes that connection.
				CdsDataStore otherStore = ServiceLoader.load(CdsDataStoreConnectorFactory.class).findFirst().orElseThrow()
						.create(db.model, db).connection(() -> TestDatabase.unclosable(other)).build()
						.connect(SessionContext.create());
				// Book 3 is not locked, so an exclusive lock with wait 0 succeeds.
				assertEquals(1, otherStore.execute(Select.from("my.Books").byId(3).lock(CqnLock.Mode.EXCLUSIVE, 0)).rowCount());
				long start = System.nanoTime();
				// Book 2 is held by the first connection, so wait 0 must fail with
				// CdsLockTimeoutException within one second.
				assertThrows(CdsLockTimeoutException.class,
						() -> otherStore.execute(Select.from("my.Books").byId(2).lock(CqnLock.Mode.EXCLUSIVE, 0)));
				assertTrue(System.nanoTime() - start < 1_000_000_000L, "waited for the lock");
			}

			store.deleteAll(Stream.of(db.model.getEntity("my.Books")));
			assertEquals(0, store.execute(Select.from("my.Books")).rowCount());
			store.execute(Insert.into("my.Books").entry(Map.of("ID", 12, "title", "L")));
			// The batch of 10 to 13 collides at the existing 12, and the message must name the
			// duplicate key.
			UniqueConstraintException unique = assertThrows(UniqueConstraintException.class, () -> store.execute(
					Insert.into("my.Books").entries(Stream.of(10, 11, 12, 13).map(id -> Map.of("ID", id, "title", "T")).toList())));
			assertTrue(unique.getMessage().contains("ID=12"), unique.getMessage());
			db.connection.rollback();
			// The third entry has no title, so the batch must fail with
			// NotNullConstraintException.
			assertThrows(NotNullConstraintException.class, () -> store.execute(Insert.into("my.Books")
					.entries(List.of(Map.of("ID", 20, "title", "U"), Map.of("ID", 21, "title", "V"), Map.of("ID", 22)))));
		}
	}

}

/*
 * Checks, on in-memory SQLite and on PostgreSQL, that a data store built from the model reads and
 * writes the active rows of a draft-enabled entity. The active table has no draft columns, yet
 * queries and writes that name IsActiveEntity or HasActiveEntity still run, and active rows report
 * IsActiveEntity true and HasActiveEntity false. Draft rows sit in their own table, which is read
 * and written through the Catalog.Orders_drafts entity.
 */
package com.sap.cds.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.sap.cds.CdsDataStore;
import com.sap.cds.SessionContext;
import com.sap.cds.connector.CdsDataStoreConnectorFactory;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;

class DraftTest {

	@ParameterizedTest
	@ValueSource(strings = { "jdbc:sqlite::memory:", DialectsTest.POSTGRESQL_DEFAULT })
	void readsActiveEntitiesWithTheirDraftState(String url) throws Exception {
		// The PostgreSQL URL from the value source is swapped for DialectsTest.POSTGRESQL before
		// connecting, and any other URL is used as given.
		try (TestDatabase db = new TestDatabase(url.equals(DialectsTest.POSTGRESQL_DEFAULT) ? DialectsTest.POSTGRESQL : url);
				InputStream csn = getClass().getResourceAsStream("/model.json")) {
			CdsModel model = CdsModelReader.read(csn, true);
			try (Statement stmt = db.connection.createStatement()) {
				// Both tables are dropped first, so a run against a PostgreSQL database that keeps
				// old tables starts empty.
				stmt.execute("DROP TABLE IF EXISTS \"Catalog_Orders\"");
				stmt.execute("DROP TABLE IF EXISTS \"Catalog_Orders_drafts\"");
				stmt.execute("CREATE TABLE \"Catalog_Orders\" (\"ID\" VARCHAR(10) PRIMARY KEY, \"amount\" INTEGER)");
				stmt.execute("CREATE TABLE \"Catalog_Orders_drafts\" (\"ID\" VARCHAR(10) PRIMARY KEY, \"amount\" INTEGER, "
						+ "\"IsActiveEntity\" BOOLEAN, \"HasActiveEntity\" BOOLEAN, \"HasDraftEntity\" BOOLEAN)");
			}
			// The first connector factory found by ServiceLoader builds the store, and every
			// connection it asks for is db.connection passed through TestDatabase.unclosable.
			CdsDataStore store = ServiceLoader.load(CdsDataStoreConnectorFactory.class).findFirst().orElseThrow()
					.create(model, db).connection(() -> TestDatabase.unclosable(db.connection)).build()
					.connect(SessionContext.create());
			store.execute(Insert.into("Catalog.Orders").entries(List.of(Map.of("ID", "o1", "amount", 1),
					Map.of("ID", "o2", "amount", 2))));
			store.execute(Insert.into("Catalog.Orders_drafts").entry(Map.of("ID", "o2", "amount", 20,
					"IsActiveEntity", false, "HasActiveEntity", true, "HasDraftEntity", false)));

			// Only active rows come back, although o2 also has a draft row with amount 20, and
			// both report true and false for the draft elements.
			List<String> rows = store.execute(Select.from("Catalog.Orders")
					.columns(CQL.get("ID"), CQL.get("IsActiveEntity"), CQL.get("HasActiveEntity"))
					.where(o -> o.get("IsActiveEntity").eq(true)).orderBy(CQL.get("ID").asc())).stream()
					.map(r -> r.get("ID") + ":" + r.get("IsActiveEntity") + ":" + r.get("HasActiveEntity")).toList();
			assertEquals(List.of("o1:true:false", "o2:true:false"), rows);
			// grouping by a draft element that is constant on active entities
			assertEquals(List.of(Map.of("IsActiveEntity", true)), store.execute(Select.from("Catalog.Orders")
					.columns(CQL.get("IsActiveEntity")).groupBy(List.of(CQL.get("IsActiveEntity")))).list());
			// The drafts entity reads the drafts table directly, and only the draft of o2 has
			// HasActiveEntity true, so single finds amount 20.
			assertEquals(20, store.execute(Select.from("Catalog.Orders_drafts").where(o -> o.get("HasActiveEntity").eq(true)))
					.single().get("amount"));

			// writes to active entities that name the draft elements
			assertEquals(1, store.execute(Update.entity("Catalog.Orders").data("amount", 3)
					.where(o -> o.get("IsActiveEntity").eq(true).and(o.get("ID").eq("o2")))).rowCount());
			// IsActiveEntity may appear among the matching values together with the real key ID,
			// and o1 is still found.
			assertEquals(1, store.execute(Update.entity("Catalog.Orders").data("amount", 4)
					.matching(Map.of("ID", "o1", "IsActiveEntity", true))).rowCount());
			// The key values in the data pick the row, so o1 gets amount 5, and IsActiveEntity
			// among them does not stop the match.
			assertEquals(1, store.execute(Update.entity("Catalog.Orders").data(Map.of("ID", "o1", "IsActiveEntity", true,
					"amount", 5))).rowCount());
			// No active row has IsActiveEntity false, so the delete removes nothing.
			assertEquals(0, store.execute(Delete.from("Catalog.Orders").where(o -> o.get("IsActiveEntity").eq(false))).rowCount());
			// o1 was set to 4 and then 5, and o2 to 3, while the draft amount 20 is not part of
			// this entity.
			assertEquals(List.of(5, 3), store.execute(Select.from("Catalog.Orders").orderBy(CQL.get("ID").asc())).stream()
					.map(r -> r.get("amount")).toList());
		}
	}

}

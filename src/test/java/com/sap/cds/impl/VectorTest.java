/*
 * Stores vectors in a fresh database for each JDBC URL and reads them back through the data store.
 * It checks cosine_similarity and l2distance, used both as columns and for ordering, and a
 * vector_embedding term used as the ordering query.
 */
package com.sap.cds.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.sap.cds.CdsVector;
import com.sap.cds.Row;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;

/**
 * vector_embedding runs through the stand-in for a host's embedding service, stubs/LetterEmbeddings.
 */
class VectorTest {

	/**
	 * Runs once on SQLite and once on in-memory H2, each run with its own TestDatabase that
	 * try-with-resources closes.
	 */
	@ParameterizedTest
	@ValueSource(strings = { "jdbc:sqlite::memory:", "jdbc:h2:mem:vectors" })
	void storesVectorsAndComparesThem(String url) throws Exception {
		try (TestDatabase db = new TestDatabase(url)) {
			try (Statement stmt = db.connection.createStatement()) {
				// The test model's DDL has no my_Docs table, so it is created here on the
				// connection the store uses.
				stmt.execute("CREATE TABLE \"my_Docs\" (\"ID\" INTEGER PRIMARY KEY, \"embedding\" VARBINARY(12))");
			}
			// Row 1 is given as a plain float array and row 2 as a CQL vector, so both input forms
			// are written.
			db.store.execute(Insert.into("my.Docs").entries(List.of(Map.of("ID", 1, "embedding", new float[] { 1, 0, 0 }),
					Map.of("ID", 2, "embedding", CQL.vector(0, 3, 4)))));

			CdsVector query = (CdsVector) CQL.vector(0, 1, 0);
			// Ordering by distance from the origin, descending, puts row 2 first: its length is
			// sqrt(0 + 9 + 16) = 5, against 1 for row 1.
			List<Row> rows = db.store.execute(Select.from("my.Docs").columns(CQL.get("ID"), CQL.get("embedding"),
					CQL.func("cosine_similarity", CQL.get("embedding"), CQL.vector(query.floats())).as("similarity"),
					CQL.func("l2distance", CQL.get("embedding"), CQL.vector(0, 0, 0)).as("distance"))
					.orderBy(CQL.func("l2distance", CQL.get("embedding"), CQL.vector(0, 0, 0)).desc())).list();

			assertEquals(List.of(2, 1), rows.stream().map(r -> r.get("ID")).toList());
			assertArrayEquals(new float[] { 0, 3, 4 }, ((CdsVector) rows.get(0).get("embedding")).floats());
			// The cosine of (0,3,4) and (0,1,0) is 3 / (5 × 1) = 0.6.
			assertEquals(0.6, ((Number) rows.get(0).get("similarity")).doubleValue(), 1e-6);
			assertEquals(5.0, ((Number) rows.get(0).get("distance")).doubleValue(), 1e-6);

			Object nearest = db.store.execute(Select.from("my.Docs").columns("ID").orderBy(CQL.func("cosine_similarity",
					CQL.get("embedding"), CQL.func("vector_embedding", CQL.val("abba"), CQL.val("QUERY"), CQL.val("letters.1")))
					.desc()).limit(1)).single().get("ID");
			assertEquals(1, nearest);
		}
	}

}

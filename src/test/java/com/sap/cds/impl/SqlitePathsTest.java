/*
 * Each test gets a new SQLite TestDatabase with two authors (IDs 10 and 20), three books and three
 * reviews, and tearDown closes it. Book 1 has ratings 5 and 3, book 2 has rating 4, and book 3 has
 * none. The test checks association paths in columns and refs, $outer in subqueries, to-one and
 * to-many expands, inlines, projections that must carry keys for expands, and excluding.
 */
package com.sap.cds.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sap.cds.CdsDataStore;
import com.sap.cds.CdsException;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;

class SqlitePathsTest {

	private TestDatabase db;
	private CdsDataStore store;

	@BeforeEach
	void setUp() throws Exception {
		db = new TestDatabase();
		store = db.store;
		store.execute(Insert.into("my.Authors").entries(List.of(Map.of("ID", 10, "name", "Emily"), Map.of("ID", 20, "name", "Charlotte"))));
		store.execute(Insert.into("my.Books").entries(List.of(Map.of("ID", 1, "title", "Wuthering", "author_ID", 10),
				Map.of("ID", 2, "title", "Jane", "author_ID", 20), Map.of("ID", 3, "title", "Shirley", "author_ID", 20))));
		store.execute(Insert.into("my.Reviews").entries(List.of(Map.of("ID", "r1", "book_ID", 1, "rating", 5),
				Map.of("ID", "r2", "book_ID", 1, "rating", 3), Map.of("ID", "r3", "book_ID", 2, "rating", 4))));
	}

	@AfterEach
	void tearDown() throws Exception {
		db.close();
	}

	@Test
	void joinsPathsAndExpandsAssociations() {
		// The author.name path pulls in the author's name, and the alias replaces the path as the
		// key.
		assertEquals(List.of(Map.of("title", "Jane", "author", "Charlotte")), store.execute(Select.from("my.Books")
				.columns(CQL.get("title"), CQL.get("author.name").as("author")).where(b -> b.get("ID").eq(2))).list());
		// The ref goes from book 1 to its reviews, so the where filters ratings 5 and 3, and only
		// 5 passes.
		assertEquals(List.of(Map.of("rating", 5)), store.execute(Select.from("my.Books", b -> b.filter(b.get("ID").eq(1))
				.to("reviews")).columns("rating").where(r -> r.get("rating").gt(4))).list());
		// a subquery's $outer refers to the target of the enclosing query's path
		assertEquals(List.of(Map.of("rating", 5)), store.execute(Select.from("my.Books", b -> b.filter(b.get("ID").eq(1)).to("reviews"))
				.columns("rating").where(r -> r.get("book_ID").in(Select.from("my.Reviews").columns("book_ID")
						.where(x -> x.get("rating").lt(CQL.get("$outer.rating")))))).list());

		// The to-one expand gives a nested map, and the to-many expand gives a list in rating
		// order, so 3 comes before 5. Shirley has no reviews and gets an empty list, not a missing
		// key.
		assertEquals(List.of(
				Map.of("title", "Wuthering", "author", Map.of("name", "Emily"), "reviews", List.of(Map.of("rating", 3), Map.of("rating", 5))),
				Map.of("title", "Jane", "author", Map.of("name", "Charlotte"), "reviews", List.of(Map.of("rating", 4))),
				Map.of("title", "Shirley", "author", Map.of("name", "Charlotte"), "reviews", List.of())),
				store.execute(Select.cqn("{\"SELECT\":{\"from\":{\"ref\":[\"my.Books\"]},\"columns\":[{\"ref\":[\"title\"]},"
						+ "{\"ref\":[\"author\"],\"expand\":[{\"ref\":[\"name\"]}]},"
						+ "{\"ref\":[\"reviews\"],\"expand\":[{\"ref\":[\"rating\"]}],\"orderBy\":[{\"ref\":[\"rating\"]}]}],"
						+ "\"orderBy\":[{\"ref\":[\"ID\"]}]}}")).list());

		// An inline puts the author's name into the row as a flat name key.
		assertEquals(List.of(Map.of("title", "Shirley", "name", "Charlotte")), store.execute(Select.from("my.Books")
				.columns(CQL.get("title"), CQL.to("author").inline("name")).where(b -> b.get("ID").eq(3))).list());
		// a key that is selected but not as a ref still binds the parents' keys of an expand
		assertEquals(List.of(Map.of("ID", 2, "reviews", List.of(Map.of("rating", 4))), Map.of("ID", 3)),
				store.execute(Select.from("my.Books").distinct().columns(CQL.plain("ID").as("ID"), CQL.to("reviews").expand("rating"))
						.where(b -> b.get("ID").gt(1)).orderBy(CQL.get("ID").asc())).list());
		// a lazy expand needs the parent's keys in the projection
		assertThrows(CdsException.class, () -> store.execute(Select.from("my.Books").distinct()
				.columns(CQL.get("title"), ((StructuredTypeImpl) CQL.to("reviews")).lazy())));
		// a function in an inline leaves the statement as it was, so it runs again
		Select<?> inlineFunc = Select.from("my.Books").columns(CQL.to("author").inline(CQL.func("upper", CQL.get("name")).as("n")))
				.where(b -> b.get("ID").eq(1));
		// The result of the first run is dropped, and the assertion checks the second run of the
		// same Select object.
		store.execute(inlineFunc);
		assertEquals(List.of(Map.of("n", "EMILY")), store.execute(inlineFunc).list());
		// excluding takes author_ID out of the projection.
		assertEquals(List.of(Map.of("ID", 3, "title", "Shirley")), store.execute(Select.from("my.Books")
				.excluding(List.of("author_ID")).where(b -> b.get("ID").eq(3))).list());
	}

}

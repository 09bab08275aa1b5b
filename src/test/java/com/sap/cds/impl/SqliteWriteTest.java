/*
 * Each test gets a new SQLite TestDatabase with books 1 to 3 at stock 5, 0 and 12, and tearDown
 * closes it. The tests cover updates by where, by key, in batches and with parameters, plus
 * upserts, deletes and deleteAll. They also cover deep writes through the reviews composition and
 * the author association, unique and not-null errors, writes aimed by ref filters and paths, and
 * inline counts. stock and reviews read the state back after each write.
 */
package com.sap.cds.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sap.cds.CdsDataStore;
import com.sap.cds.NotNullConstraintException;
import com.sap.cds.Result;
import com.sap.cds.Row;
import com.sap.cds.UniqueConstraintException;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.CqnBuilder;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.Upsert;

class SqliteWriteTest {

	private TestDatabase db;
	private CdsDataStore store;

	@BeforeEach
	void setUp() throws Exception {
		db = new TestDatabase();
		store = db.store;
		store.execute(Insert.into("my.Books").entries(List.of(Map.of("ID", 1, "title", "Alpha", "stock", 5),
				Map.of("ID", 2, "title", "Beta", "stock", 0), Map.of("ID", 3, "title", "Gamma", "stock", 12))));
	}

	@AfterEach
	void tearDown() throws Exception {
		db.close();
	}

	/**
	 * Reads one book by key. single throws if the key does not exist.
	 */
	private Object stock(int id) {
		return store.execute(Select.from("my.Books").byId(id)).single().get("stock");
	}

	@Test
	void updatesByWhereKeysBatchAndParameters() {
		// Books 1 and 2 (stock 5 and 0) are below 10, and both are set to 1.
		assertEquals(2, store.execute(Update.entity("my.Books").data("stock", 1).where(b -> b.get("stock").lt(10))).rowCount());
		assertEquals(1, store.execute(Update.entity("my.Books").data("stock", 7).byId(3)).rowCount());
		assertEquals(1, store.execute(Update.entity("my.Books").data("stock", 8).matching(Map.of("ID", 2))).rowCount());
		// After these steps the stocks are 1, 8 and 7: book 1 from the where, book 2 from
		// matching, book 3 from byId.
		assertEquals(List.of(1, 8, 7), List.of(stock(1), stock(2), stock(3)));

		// Each entry updates by its own key, and rowCount(i) reports each entry's count. ID 9 does
		// not exist, so its count is 0.
		Result batch = store.execute(Update.entity("my.Books").entries(List.of(Map.of("ID", 1, "stock", 20),
				Map.of("ID", 2, "stock", 30), Map.of("ID", 9, "stock", 40))));
		assertEquals(List.of(1L, 1L, 0L), List.of(batch.rowCount(0), batch.rowCount(1), batch.rowCount(2)));

		// The positional parameter 3 puts book 3 at 50, the named id 1 puts book 1 at 60, and book
		// 2 keeps 30 from the batch.
		store.execute(Update.entity("my.Books").data("stock", 50).where(b -> b.get("ID").eq(CqnBuilder.get().support().param())), 3);
		store.execute(Update.entity("my.Books").data("stock", 60).where(b -> b.get("ID").eq(CQL.param("id"))), Map.of("id", 1));
		assertEquals(List.of(60, 30, 50), List.of(stock(1), stock(2), stock(3)));
	}

	@Test
	void upsertsAndDeletes() {
		// Book 1 exists and gets stock 9, while book 4 is new and is inserted.
		store.execute(Upsert.into("my.Books").entries(List.of(Map.of("ID", 1, "title", "Alpha", "stock", 9),
				Map.of("ID", 4, "title", "Delta", "stock", 4))));
		assertEquals(List.of(9, 4), List.of(stock(1), stock(4)));

		// Stock of at least 9 holds for books 1 (9) and 3 (12), but not for 2 (0) or 4 (4).
		// Deleting book 2 next leaves only book 4.
		assertEquals(2, store.execute(Delete.from("my.Books").where(b -> b.get("stock").ge(9))).rowCount());
		assertEquals(1, store.execute(Delete.from("my.Books").where(b -> b.get("ID").eq(CQL.param("id"))), Map.of("id", 2)).rowCount());
		assertEquals(List.of(4), store.execute(Select.from("my.Books").columns("ID")).stream().map(r -> r.get("ID")).toList());

		// deleteAll removes every row of each entity in the stream.
		store.deleteAll(Stream.of(db.model.getEntity("my.Books")));
		assertEquals(0, store.execute(Select.from("my.Books")).rowCount());
	}

	@Test
	void insertsThroughCompositionsAndCascadesDeletes() {
		// The author map gives only a key, which becomes author_ID 20. Each review gets book_ID 8
		// from its parent.
		store.execute(Insert.into("my.Books").entry(Map.of("ID", 8, "title", "Shirley", "author", Map.of("ID", 20),
				"reviews", List.of(Map.of("ID", "r1", "rating", 5), Map.of("ID", "r2", "rating", 3)))));
		store.execute(Insert.into("my.Reviews").entry(Map.of("ID", "r3", "book_ID", 1, "rating", 4)));
		assertEquals(20, store.execute(Select.from("my.Books").byId(8)).single().get("author_ID"));
		assertEquals(List.of(8, 8, 1), store.execute(Select.from("my.Reviews").orderBy(CQL.get("ID").asc())).stream()
				.map(r -> r.get("book_ID")).toList());

		// Deleting book 8 also removes r1 and r2 through the composition, and r3, which belongs to
		// book 1, stays.
		assertEquals(1, store.execute(Delete.from("my.Books").where(b -> b.get("ID").eq(8))).rowCount());
		assertEquals(List.of("r3"), store.execute(Select.from("my.Reviews")).stream().map(r -> r.get("ID")).toList());
	}

	@Test
	void updatesAndUpsertsThroughCompositions() {
		store.execute(Insert.into("my.Books").entry(Map.of("ID", 8, "title", "Shirley", "author", Map.of("ID", 20),
				"reviews", List.of(Map.of("ID", "r1", "rating", 5), Map.of("ID", "r2", "rating", 3)))));

		// The key comes from the data. The author moves to 10, and the reviews are replaced: r1 is
		// updated to 4, r2 removed and r4 inserted. Only the parent book counts in rowCount.
		Result updated = store.execute(Update.entity("my.Books").data(Map.of("ID", 8, "title", "Villette", "author",
				Map.of("ID", 10), "reviews", List.of(Map.of("ID", "r1", "rating", 4), Map.of("ID", "r4", "rating", 2)))));
		assertEquals(1, updated.rowCount());
		Row book = store.execute(Select.from("my.Books").byId(8)).single();
		assertEquals(List.of("Villette", 10), List.of(book.get("title"), book.get("author_ID")));
		assertEquals(List.of("r1:4:8", "r4:2:8"), reviews());

		// The upsert's list of reviews replaces the composition, so r1 and r4 are gone and only r5
		// is left.
		store.execute(Upsert.into("my.Books").entry(Map.of("ID", 8, "title", "Villette", "reviews",
				List.of(Map.of("ID", "r5", "rating", 1)))));
		assertEquals(List.of("r5:1:8"), reviews());
	}

	/**
	 * Lists each review as ID:rating:book_ID, ordered by ID.
	 */
	private List<String> reviews() {
		return store.execute(Select.from("my.Reviews").orderBy(CQL.get("ID").asc())).stream()
				.map(r -> r.get("ID") + ":" + r.get("rating") + ":" + r.get("book_ID")).toList();
	}

	@Test
	void reportsConstraintViolations() {
		UniqueConstraintException unique = assertThrows(UniqueConstraintException.class,
				() -> store.execute(Insert.into("my.Books").entry(Map.of("ID", 1, "title", "Again"))));
		// The message names the entity and the duplicate key as "ID=1".
		assertTrue(unique.getMessage().contains("my.Books") && unique.getMessage().contains("ID=1"), unique.getMessage());
		// The second entry repeats ID 2, and the message names that entry's key.
		UniqueConstraintException inBatch = assertThrows(UniqueConstraintException.class,
				() -> store.execute(Insert.into("my.Books").entries(List.of(Map.of("ID", 5, "title", "E"),
						Map.of("ID", 2, "title", "Again"), Map.of("ID", 6, "title", "F")))));
		assertTrue(inBatch.getMessage().contains("ID=2"), inBatch.getMessage());
		// title is left out, and the error names that element.
		NotNullConstraintException notNull = assertThrows(NotNullConstraintException.class,
				() -> store.execute(Insert.into("my.Books").entry(Map.of("ID", 7, "stock", 1))));
		assertTrue(notNull.getMessage().contains("title"), notNull.getMessage());
	}

	@Test
	void updatesTheRowsOfTheRefsFiltersAndPaths() {
		store.execute(Insert.into("my.Reviews").entries(List.of(Map.of("ID", "r1", "book_ID", 1, "rating", 5),
				Map.of("ID", "r2", "book_ID", 2, "rating", 3))));
		// The filter in the ref acts as the where. The next statement follows the path from book 2
		// to its reviews, so only r2 changes, and book 2's stock stays 0.
		assertEquals(1, store.execute(CqnBuilder.get().update("my.Books", b -> b.filter(b.get("ID").eq(1))).data("stock", 9))
				.rowCount());
		assertEquals(1, store.execute(CqnBuilder.get().update("my.Books", b -> b.filter(b.get("ID").eq(2)).to("reviews"))
				.data("rating", 1)).rowCount());
		assertEquals(List.of(9, 0), List.of(stock(1), stock(2)));
		assertEquals(List.of("r1:5:1", "r2:1:2"), reviews());
	}

	@Test
	void updatesAndDeletesThroughAssociationPathsInWhere() {
		store.execute(Insert.into("my.Reviews").entries(List.of(Map.of("ID", "r1", "book_ID", 1, "rating", 5),
				Map.of("ID", "r2", "book_ID", 2, "rating", 3))));
		// The book.title path reaches the parent book, and only r2 belongs to Beta.
		assertEquals(1, store.execute(Update.entity("my.Reviews").data("rating", 0)
				.where(r -> r.get("book.title").eq("Beta"))).rowCount());
		assertEquals(List.of("r1:5:1", "r2:0:2"), reviews());
		store.execute(Insert.into("my.Authors").entry(Map.of("ID", 7, "name", "Ann")));
		// Book 1 moves to the new author, so deleting by author.name removes book 1 and, through
		// the composition, r1.
		store.execute(Update.entity("my.Books").data("author_ID", 7).byId(1));
		assertEquals(1, store.execute(Delete.from("my.Books").where(b -> b.get("author.name").eq("Ann"))).rowCount());
		assertEquals(List.of("r2:0:2"), reviews());
	}

	@Test
	void updatesEntriesWithTheirKeysAndWhereAndDifferentElements() {
		// Both the entry's key and the where must hold. Book 1 has stock 5, not 0, so nothing
		// changes.
		assertEquals(0, store.execute(Update.entity("my.Books").entries(List.of(Map.of("ID", 1, "stock", 6)))
				.where(b -> b.get("stock").eq(0))).rowCount());
		// Each entry writes only its own elements, so book 2 gets a new title and keeps stock 0.
		// The upsert for book 2 then changes only the title again.
		store.execute(Update.entity("my.Books").entries(List.of(Map.of("ID", 1, "stock", 7), Map.of("ID", 2, "title", "B2"))));
		store.execute(Upsert.into("my.Books").entries(List.of(Map.of("ID", 3, "title", "G2", "stock", 8), Map.of("ID", 2, "title", "B3"))));
		assertEquals(List.of("Alpha:7", "B3:0", "G2:8"), store.execute(Select.from("my.Books").orderBy(CQL.get("ID").asc()))
				.stream().map(r -> r.get("title") + ":" + r.get("stock")).toList());
	}

	@Test
	void deepUpdatesWriteNothingForAMissingParentAndCountTheParent() {
		// Book 99 does not exist, so nothing is written, and r9 never shows up in the reviews.
		assertEquals(0, store.execute(Update.entity("my.Books").data(Map.of("ID", 99, "reviews",
				List.of(Map.of("ID", "r9", "rating", 1))))).rowCount());
		// r1 did not exist before and is inserted under book 1, while rowCount counts only the
		// parent.
		assertEquals(1, store.execute(Update.entity("my.Books").data(Map.of("ID", 1, "reviews",
				List.of(Map.of("ID", "r1", "rating", 2))))).rowCount());
		// The key comes from byId, not from the data, and r2 still gets book_ID 2.
		assertEquals(1, store.execute(Update.entity("my.Books").byId(2).data(Map.of("title", "B2", "reviews",
				List.of(Map.of("ID", "r2", "rating", 4))))).rowCount());
		assertEquals(List.of("r1:2:1", "r2:4:2"), reviews());
	}

	@Test
	void updatesWithExpressionsAndParametersInData() {
		// The named parameter sets book 1 to 4. The expression update has no where, so every row
		// gains 1: 5, 1 and 13.
		store.execute(Update.entity("my.Books").data("stock", CQL.param("p")).byId(1), Map.of("p", 4));
		store.execute(Update.entity("my.Books").data("stock", CQL.get("stock").plus(CQL.val(1))));
		assertEquals(List.of(5, 1, 13), List.of(stock(1), stock(2), stock(3)));
	}

	@Test
	void countsTheRowsBeyondTheLimit() {
		// Books 1 and 2 are below 10. The limit returns one row, while inlineCount reports both
		// matches.
		Result page = store.execute(Select.from("my.Books").where(b -> b.get("stock").lt(10)).limit(1).inlineCount());
		assertEquals(List.of(1L, 2L), List.of(page.rowCount(), page.inlineCount()));
	}

}

/*
 * Runs hierarchy transformations on SQLite, H2 and PostgreSQL over a tree of four genres: Fiction
 * with child Drama, Drama with child Tragedy, and a second root, Science. Records implement the
 * transformation interfaces directly, so tests can pass plain values, and HanaSqlTest reuses
 * TopLevels. The test checks top levels with drill state and rolled-up size, ancestor lookups that
 * start from a filter or a search, and which columns each result has.
 */
package com.sap.cds.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import com.sap.cds.Row;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.transformation.CqnAncestorsTransformation;
import com.sap.cds.ql.cqn.transformation.CqnSearchTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTopLevelsTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTransformation;
import com.sap.cds.ql.impl.transformations.FilterTrafo;

class HierarchyTest {

	/**
	 * expandLevels is empty in every use shown, so only levels decides how deep the result goes.
	 */
	record TopLevels(long levels, Map<Object, Long> expandLevels) implements CqnTopLevelsTransformation {
	}

	/**
	 * As the test uses it, distanceFromStart 1 yields only the parent, -1 yields every ancestor,
	 * and keepStart false leaves out the start node.
	 */
	record Ancestors(List<CqnTransformation> transformations, int distanceFromStart, boolean keepStart)
			implements CqnAncestorsTransformation {
	}

	record Search(CqnPredicate search) implements CqnSearchTransformation {
	}

	/**
	 * Reads all genres through the given transformations and keeps only the names, in result
	 * order.
	 */
	private static List<Object> names(TestDatabase db, CqnTransformation... transformations) {
		return db.store.execute(Select.from("my.Genres").transformations(List.of(transformations))).stream()
				.map(r -> r.get("name")).toList();
	}

	static Stream<String> databases() {
		// DATABASE_TO_LOWER makes H2 fold unquoted identifiers to lower case.
		return Stream.of("jdbc:sqlite::memory:", "jdbc:h2:mem:hierarchy;DATABASE_TO_LOWER=TRUE", DialectsTest.POSTGRESQL);
	}

	@ParameterizedTest
	@MethodSource("databases")
	void readsTopLevelsOfHierarchy(String url) throws Exception {
		try (TestDatabase db = new TestDatabase(url)) {
			try (Statement stmt = db.connection.createStatement()) {
				stmt.execute("DROP TABLE IF EXISTS \"my_Genres\"");
				stmt.execute("CREATE TABLE \"my_Genres\" (\"node_id\" INTEGER PRIMARY KEY, \"parent_id\" INTEGER, \"name\" VARCHAR(20), \"size\" INTEGER)");
			}
			db.store.execute(Insert.into("my.Genres").entries(List.of(Map.of("node_id", 1, "name", "Fiction", "size", 1),
					Map.of("node_id", 2, "parent_id", 1, "name", "Drama", "size", 2),
					Map.of("node_id", 3, "parent_id", 2, "name", "Tragedy", "size", 4), Map.of("node_id", 4, "name", "Science", "size", 8))));

			// The query selects DrillState and DistanceFromRoot, which the table does not have,
			// and the transformation supplies them.
			List<Row> rows = db.store.execute(Select.from("my.Genres")
					.columns(CQL.get("name"), CQL.get("DistanceFromRoot"), CQL.get("DrillState"), CQL.get("size"))
					.transformations(List.of(new TopLevels(2, Map.of())))).list();

			// With two levels, the roots come at distance 0 and their children at 1, while Tragedy
			// at depth 2 is left out. Fiction is expanded and Drama collapsed, because its child
			// is hidden. Size adds up the subtree: Fiction 1+2+4=7, Drama 2+4=6, Science 8.
			assertEquals(List.of("Fiction:0:expanded:7", "Drama:1:collapsed:6", "Science:0:leaf:8"), rows.stream()
					.map(r -> r.get("name") + ":" + r.get("DistanceFromRoot") + ":" + r.get("DrillState") + ":" + r.get("size")).toList());
			// Rows hold only the selected columns. node_id and parent_id are not in them, although
			// the hierarchy needs them.
			assertEquals(Set.of("name", "DistanceFromRoot", "DrillState", "size"), rows.get(0).keySet());

			CqnTransformation tragedy = FilterTrafo.filter(CQL.get("node_id").eq(3));
			assertEquals(List.of("Drama"), names(db, new Ancestors(List.of(tragedy), 1, false)));
			// Searching "Trag" finds Tragedy, and with distance -1 both of its ancestors come
			// back, root first.
			assertEquals(List.of("Fiction", "Drama"), names(db, new Ancestors(
					List.of(new Search(Select.from("my.Genres").search("Trag").search().orElseThrow())), -1, false)));
			// With keepStart true and no columns given, a row has every element plus
			// DistanceFromRoot, but no DrillState.
			assertEquals(Set.of("node_id", "parent_id", "name", "size", "DistanceFromRoot"),
					db.store.execute(Select.from("my.Genres").transformations(List.of(new Ancestors(List.of(tragedy), 1, true))))
							.first().orElseThrow().keySet());
		}
	}

}

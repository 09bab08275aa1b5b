package com.sap.cds.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import com.sap.cds.Row;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.transformation.CqnTopLevelsTransformation;

class HierarchyTest {

	record TopLevels(long levels, Map<Object, Long> expandLevels) implements CqnTopLevelsTransformation {
	}

	static Stream<String> databases() {
		return Stream.of("jdbc:sqlite::memory:", "jdbc:h2:mem:hierarchy;DATABASE_TO_LOWER=TRUE", DialectsTest.POSTGRESQL);
	}

	@ParameterizedTest
	@MethodSource("databases")
	void readsTopLevelsOfHierarchy(String url) throws Exception {
		try (TestDatabase db = new TestDatabase(url)) {
			try (Statement stmt = db.connection.createStatement()) {
				stmt.execute("DROP TABLE IF EXISTS \"my_Genres\"");
				stmt.execute("CREATE TABLE \"my_Genres\" (\"node_id\" INTEGER PRIMARY KEY, \"parent_id\" INTEGER, \"name\" VARCHAR(20))");
			}
			db.store.execute(Insert.into("my.Genres").entries(List.of(Map.of("node_id", 1, "name", "Fiction"),
					Map.of("node_id", 2, "parent_id", 1, "name", "Drama"), Map.of("node_id", 3, "parent_id", 2, "name", "Tragedy"),
					Map.of("node_id", 4, "name", "Science"))));

			List<Row> rows = db.store.execute(Select.from("my.Genres")
					.columns(CQL.get("name"), CQL.get("DistanceFromRoot"), CQL.get("DrillState"))
					.transformations(List.of(new TopLevels(2, Map.of())))).list();

			assertEquals(List.of("Fiction:0:expanded", "Drama:1:collapsed", "Science:0:leaf"), rows.stream()
					.map(r -> r.get("name") + ":" + r.get("DistanceFromRoot") + ":" + r.get("DrillState")).toList());
		}
	}

}

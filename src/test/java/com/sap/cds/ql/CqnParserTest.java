/*
 * Parses JSON CQN for each statement kind and writes it back, requiring identical strings, so the
 * writer must keep member order and content. Malformed input must raise CqnSyntaxException.
 */
package com.sap.cds.ql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.sap.cds.ql.cqn.CqnSyntaxException;

class CqnParserTest {

	private final CqnParser parser = CqnBuilder.get().parse();

	@Test
	void parsesAndWritesBackAllStatements() {
		// Covers distinct, an aliased count, an expand of *, a named parameter, grouping,
		// descending order, limit with offset and a search term.
		String select = "{\"SELECT\":{\"from\":{\"ref\":[\"my.Books\"]},\"distinct\":true,\"columns\":[{\"ref\":[\"ID\"]},"
				+ "{\"func\":\"count\",\"args\":[{\"ref\":[\"ID\"]}],\"as\":\"cnt\"},{\"ref\":[\"author\"],\"expand\":[\"*\"]}],"
				+ "\"where\":[{\"ref\":[\"stock\"]},\">\",{\"ref\":[\"min\"],\"param\":true},\"and\",{\"ref\":[\"title\"]},\"=\",{\"val\":\"A\"}],"
				+ "\"groupBy\":[{\"ref\":[\"ID\"]}],\"orderBy\":[{\"ref\":[\"title\"],\"sort\":\"desc\"}],"
				+ "\"limit\":{\"rows\":{\"val\":3},\"offset\":{\"val\":6}},\"search\":[{\"val\":\"a\"},\"or\",{\"val\":\"b\"}]}}";
		assertEquals(select, Select.cqn(select).toJson());
		assertEquals(select, parser.select(select).toJson());

		String insert = "{\"INSERT\":{\"into\":{\"ref\":[\"my.Books\"]},\"entries\":[{\"ID\":1,\"title\":\"A\"}]}}";
		assertEquals(insert, parser.insert(insert).toJson());
		// UPSERT has the same JSON shape as INSERT, so only the keyword changes.
		String upsert = insert.replace("INSERT", "UPSERT");
		assertEquals(upsert, parser.upsert(upsert).toJson());
		String update = "{\"UPDATE\":{\"entity\":{\"ref\":[\"my.Books\"]},\"data\":{\"stock\":2},\"where\":[{\"ref\":[\"ID\"]},\"=\",{\"val\":1}]}}";
		assertEquals(update, parser.update(update).toJson());
		// The delete targets a path whose first segment carries its own filter.
		String delete = "{\"DELETE\":{\"from\":{\"ref\":[{\"id\":\"my.Books\",\"where\":[{\"ref\":[\"ID\"]},\"=\",{\"val\":1}]},\"reviews\"]}}}";
		assertEquals(delete, parser.delete(delete).toJson());
	}

	@Test
	void rejectsMalformedStatement() {
		// A where whose element is a nested array is rejected, as is the truncated JSON in the
		// next check.
		assertThrows(CqnSyntaxException.class, () -> Select.cqn("{\"SELECT\":{\"from\":{\"ref\":[\"my.Books\"]},\"where\":[[1]]}}"));
		assertThrows(CqnSyntaxException.class, () -> parser.delete("{\"DELETE\":"));
	}

}

/*
 * Builds statements with the fluent CQL API and compares their JSON with fixed strings. Statements
 * are built untyped by entity name, or typed through interfaces. The typed interfaces take entity
 * and element names from @CdsName where given, and otherwise from the method name.
 */
package com.sap.cds.ql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.impl.SelectBuilder;

class StatementBuilderTest {

	@CdsName("my.Books")
	interface Books_ extends StructuredType<Books_> {
		ElementRef<Integer> ID();

		@CdsName("title")
		ElementRef<String> name();

		Authors_ author();
	}

	@CdsName("my.Authors")
	interface Authors_ extends StructuredType<Authors_> {
		ElementRef<String> name();
	}

	@Test
	void buildsSelect() {
		// The dotted path author.name splits into two ref segments, and limit(5, 10) means 5 rows
		// after an offset of 10.
		Select<StructuredType<?>> select = Select.from("my.Books").distinct()
				.columns(CQL.get("ID"), CQL.get("author.name").as("author"), CQL.to("reviews").expand("rating"),
						CQL.to("author").inline("name"))
				.where(b -> b.get("stock").gt(10).and(b.get("title").startsWith("A")))
				.search("magic").groupBy(List.of(CQL.get("ID")))
				.having(b -> b.get("stock").isNotNull()).orderBy(List.of(CQL.get("title").desc())).limit(5, 10);
		// search is called before groupBy yet written last, so the JSON follows a fixed member
		// order, not call order. startsWith becomes a startswith function, and isNotNull becomes
		// an is not null comparison.
		assertEquals("{\"SELECT\":{\"from\":{\"ref\":[\"my.Books\"]},\"distinct\":true,\"columns\":[{\"ref\":[\"ID\"]},"
				+ "{\"ref\":[\"author\",\"name\"],\"as\":\"author\"},{\"ref\":[\"reviews\"],\"expand\":[{\"ref\":[\"rating\"]}]},"
				+ "{\"ref\":[\"author\"],\"inline\":[{\"ref\":[\"name\"]}]}],"
				+ "\"where\":[{\"ref\":[\"stock\"]},\">\",{\"val\":10},\"and\",{\"func\":\"startswith\",\"args\":[{\"ref\":[\"title\"]},{\"val\":\"A\"}]}],"
				+ "\"groupBy\":[{\"ref\":[\"ID\"]}],\"having\":[{\"ref\":[\"stock\"]},\"is not\",{\"val\":null}],"
				+ "\"orderBy\":[{\"ref\":[\"title\"],\"sort\":\"desc\"}],\"limit\":{\"rows\":{\"val\":5},\"offset\":{\"val\":10}},"
				+ "\"search\":[{\"val\":\"magic\"}]}}", select.toJson());
	}

	@Test
	void buildsWriteStatements() {
		assertEquals("{\"INSERT\":{\"into\":{\"ref\":[\"my.Books\"]},\"entries\":[{\"ID\":1},{\"ID\":2}]}}",
				Insert.into("my.Books").entries(List.of(Map.of("ID", 1), Map.of("ID", 2))).toJson());
		// entries are copied deeply, lists of plain values too
		assertEquals("{\"INSERT\":{\"into\":{\"ref\":[\"my.Books\"]},\"entries\":[{\"tags\":[\"a\"]}]}}",
				Insert.into("my.Books").entry(Map.of("tags", List.of("a"))).toJson());
		// entry with a key and a value gives a single entry map.
		assertEquals("{\"UPSERT\":{\"into\":{\"ref\":[\"my.Books\"]},\"entries\":[{\"ID\":1}]}}",
				Upsert.into("my.Books").entry("ID", 1).toJson());
		assertEquals("{\"UPDATE\":{\"entity\":{\"ref\":[\"my.Books\"]},\"data\":{\"stock\":0},\"where\":[{\"ref\":[\"ID\"]},\"=\",{\"val\":1}]}}",
				Update.entity("my.Books").data("stock", 0).where(b -> b.get("ID").eq(1)).toJson());
		assertEquals("{\"DELETE\":{\"from\":{\"ref\":[\"my.Books\"]},\"where\":[{\"ref\":[\"stock\"]},\"<\",{\"val\":1}]}}",
				Delete.from("my.Books").where(b -> b.get("stock").lt(1)).toJson());
	}

	@Test
	void buildsTypedSelect() {
		// The lambda gets the typed Books_, so b.name() writes the title ref.
		Select<Books_> select = Select.from(Books_.class).where(b -> b.ID().eq(7).or(b.name().contains("x")));
		assertEquals("{\"SELECT\":{\"from\":{\"ref\":[\"my.Books\"]},\"where\":[{\"ref\":[\"ID\"]},\"=\",{\"val\":7},\"or\","
				+ "{\"func\":\"contains\",\"args\":[{\"ref\":[\"title\"]},{\"val\":\"x\"}]}]}}", select.toJson());
		// Following Books_::author gives a from path of two segments.
		assertEquals("{\"SELECT\":{\"from\":{\"ref\":[\"my.Books\",\"author\"]}}}",
				Select.from(Books_.class, Books_::author).toJson());
		// the forms of expand and inline that StructuredType declares
		Books_ b = ((SelectBuilder<Books_>) Select.from(Books_.class)).getType();
		// Expand by name and by CQL ref give the same JSON, as do inline by a list of lambdas and
		// inline by name.
		assertEquals("{\"SELECT\":{\"from\":{\"ref\":[\"my.Books\"]},\"columns\":[{\"ref\":[\"author\"],\"expand\":[{\"ref\":[\"name\"]}]},"
				+ "{\"ref\":[\"author\"],\"expand\":[{\"ref\":[\"name\"]}]},{\"ref\":[\"author\"],\"inline\":[{\"ref\":[\"name\"]}]},"
				+ "{\"ref\":[\"author\"],\"inline\":[{\"ref\":[\"name\"]}]}]}}",
				Select.from(Books_.class).columns(b.author().expand("name"), b.author().expand(CQL.get("name")),
						b.author().inline(List.of(a -> a.name())), b.author().inline("name")).toJson());
	}

	@Test
	void rejectsUnsupportedLiteral() {
		// The exception comes while the comparison is built, as a plain Object has no literal
		// form.
		assertThrows(CqnSyntaxException.class, () -> CQL.get("ID").eq(new Object()));
	}

}

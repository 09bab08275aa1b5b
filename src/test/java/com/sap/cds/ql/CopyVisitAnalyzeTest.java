/*
 * Checks CQN statement services against the test model in /model.json. Statements are copied
 * through CqnBuilder, CQL.copy and SelectBuilder.copy, and walked with a visitor. Match predicates
 * are rewritten into exists subqueries, and a statement's target entity and keys are analyzed
 * along its path.
 */
package com.sap.cds.ql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.cds.impl.builder.model.MatchPredicate;
import com.sap.cds.reflect.impl.CdsModelReader;
import com.sap.cds.ql.cqn.AnalysisResult;
import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.MatchPredicateNormalizer;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsModel;

class CopyVisitAnalyzeTest {

	private static CdsModel model() throws IOException {
		try (InputStream is = CopyVisitAnalyzeTest.class.getResourceAsStream("/model.json")) {
			return CdsModelReader.read(is);
		}
	}

	@Test
	void copiesAndVisitsStatement() {
		Select<?> select = Select.from("my.Books").columns(CQL.get("title"), CQL.to("author").inline("name"))
				.where(b -> b.get("ID").eq(1).and(b.get("stock").gt(2).not()));
		CqnBuilder builder = CqnBuilder.get();
		Select<?> copy = builder.copy(select).limit(1);
		// String.replace changes every "}}", so this holds only while the source JSON has that
		// pair once, at its end, where the limit is appended.
		assertEquals(select.toJson().replace("}}", ",\"limit\":{\"rows\":{\"val\":1}}}}"), copy.toJson());
		// Setting the limit on the copy left the source without one, so the two do not share that
		// state.
		assertEquals(false, select.limit().isPresent());
		assertEquals(Delete.from("my.Books").byId(1).toJson(), builder.copy(Delete.from("my.Books").byId(1)).toJson());
		// a modifier that changes nothing gives an equal copy
		Select<?> vectors = Select.from("my.Docs").columns(CQL.get("ID"),
				CQL.func("l2normalize", CQL.get("embedding")).type(CdsBaseType.VECTOR).as("n")).orderBy(CQL.get("ID").desc());
		assertEquals(vectors.toJson(), CQL.copy(vectors, new Modifier() {
		}).toJson());
		// a select of another implementation
		CqnSelect foreign = (CqnSelect) Proxy.newProxyInstance(CqnSelect.class.getClassLoader(), new Class<?>[] { CqnSelect.class },
				(p, m, a) -> m.invoke(select, a));
		// The proxy forwards every call to select, so this copy is built only through the
		// CqnSelect interface.
		assertEquals(select.toJson(), SelectBuilder.copy(foreign).toJson());

		List<String> visited = new ArrayList<>();
		copy.accept(new CqnVisitor() {
			@Override
			public void visit(CqnSelect s) {
				visited.add("select");
			}

			@Override
			public void visit(CqnStructuredTypeRef ref) {
				visited.add(ref.firstSegment());
			}

			@Override
			public void visit(CqnElementRef ref) {
				visited.add(ref.displayName());
			}

			@Override
			public void visit(CqnComparisonPredicate p) {
				visited.add(p.operator().symbol);
			}
		});
		// Each predicate is recorded after its left operand, ID before =. The not around stock > 2
		// adds nothing, as its visit is not overridden. The inline column yields only name.
		assertEquals(List.of("select", "my.Books", "title", "name", "ID", "=", "stock", ">"), visited);
	}

	@Test
	void normalizesMatchPredicatesInExpands() throws IOException {
		CdsModel model = model();
		// The book column is filtered by an any-match over that book's reviews with rating above
		// 4.
		Select<?> select = Select.from("my.Reviews").columns(CQL.to("book")
				.filter(MatchPredicate.any(CQL.to("reviews").asRef(), CQL.get("rating").gt(4))).expand("title"));
		// The match becomes an exists subquery on my.Reviews, linked by book_ID = $outer.ID inside
		// two parentheses and then and-ed with the rating condition.
		assertEquals("{\"SELECT\":{\"from\":{\"ref\":[\"my.Reviews\"]},\"columns\":[{\"ref\":[{\"id\":\"book\",\"where\":[\"exists\","
				+ "{\"SELECT\":{\"from\":{\"ref\":[\"my.Reviews\"]},\"where\":[\"(\",\"(\",{\"ref\":[\"book_ID\"]},\"=\",{\"ref\":[\"$outer\",\"ID\"]},\")\",\")\","
				+ "\"and\",{\"ref\":[\"rating\"]},\">\",{\"val\":4}]}}]}],\"expand\":[{\"ref\":[\"title\"]}]}]}}",
				new MatchPredicateNormalizer(model, model.getEntity("my.Reviews")).normalize(select).toJson());
	}

	@Test
	void analyzesKeysAlongThePath() throws IOException {
		CqnAnalyzer analyzer = CqnAnalyzer.create(model());
		Select<?> select = Select.from("my.Books", b -> b.filter(b.get("ID").eq(7)).to("reviews"))
				.where(r -> r.get("ID").eq("r1"));
		// Keys come from the path filter ID = 7 on my.Books and from the where clause on the
		// target my.Reviews.
		AnalysisResult result = analyzer.analyze(select);
		assertEquals("my.Reviews", result.targetEntity().getQualifiedName());
		assertEquals(Map.of("ID", "r1"), result.targetKeys());
		Iterator<?> reverse = result.reverse();
		// reverse starts at the target segment, so skipping one reaches the my.Books segment with
		// its filter key.
		reverse.next();
		assertEquals(Map.of("ID", 7), ((com.sap.cds.ql.cqn.ResolvedSegment) reverse.next()).keys());

		// an OR does not fix a key
		Map<String, Object> keys = analyzer
				.analyze(Delete.from("my.Books").where(b -> b.get("ID").eq(1).or(b.get("ID").eq(2)))).targetKeys();
		// With ID = 1 or ID = 2 neither value is certain, so no key is reported.
		assertEquals(null, keys.get("ID"));
		// A bare ref from Books to author is analyzed too, and its target is my.Authors.
		assertEquals("my.Authors",
				analyzer.analyze(Select.from("my.Books", b -> b.to("author")).ref()).targetEntity().getQualifiedName());
	}

}

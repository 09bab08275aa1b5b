/*
 * Parses a DELETE statement in CQN into a Delete: the target comes from DELETE.from and the filter
 * from DELETE.where, both read from the document built by the base class.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.jayway.jsonpath.DocumentContext;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.impl.DeleteBuilder;

public class DeleteParser extends CqnParser {

	private DeleteParser(DocumentContext cqn) {
		super(cqn);
	}

	public static DeleteParser of(String cqn) {
		return new DeleteParser(getDocumentContext(cqn));
	}

	public static Delete<StructuredType<?>> parse(String cqn) {
		return of(cqn).parse();
	}

	public Delete<StructuredType<?>> parse() {
		CqnStructuredTypeRef ref = TokenParser.ref((JsonNode) cqn.read("$.DELETE.from"));
		return DeleteBuilder.from(ref).where(where());
	}

	/**
	 * parsePredicate returns null when DELETE.where is absent.
	 */
	private CqnPredicate where() {
		JsonNode where = (JsonNode) cqn.read("$.DELETE.where");
		return ExpressionParser.parsePredicate(where);
	}
}

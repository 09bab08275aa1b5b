/*
 * Parses an UPDATE statement in CQN into an Update: the target comes from UPDATE.entity, optional
 * data and entries are mapped into Java maps, and UPDATE.where becomes the filter. When both data
 * and entries are given, both are applied, data first.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.TypeRef;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.impl.UpdateBuilder;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public class UpdateParser extends CqnParser {

	/**
	 * Anonymous subclasses keep the generic types at runtime, so the Jackson mapping provider can
	 * convert the JSON into a list of maps or a map.
	 */
	private static final TypeRef<List<Map<String, Object>>> LIST_OF_MAPS = new TypeRef<List<Map<String, Object>>>() {
	};
	private static final TypeRef<Map<String, Object>> MAP = new TypeRef<Map<String, Object>>() {
	};

	private UpdateParser(DocumentContext cqn) {
		super(cqn);
	}

	public static UpdateParser of(String cqn) {
		return new UpdateParser(getDocumentContext(cqn));
	}

	public static Update<StructuredType<?>> parse(String cqn) {
		return of(cqn).parse();
	}

	public Update<StructuredType<?>> parse() {

		CqnStructuredTypeRef ref = TokenParser.ref((JsonNode) cqn.read("$.UPDATE.entity"));
		UpdateBuilder<StructuredType<?>> update = UpdateBuilder.entity(ref);

		readData().ifPresent(update::data);
		readEntries().ifPresent(update::entries);

		return update.where(where());
	}

	private CqnPredicate where() {
		JsonNode where = (JsonNode) cqn.read("$.UPDATE.where");
		return ExpressionParser.parsePredicate(where);
	}
	
	/**
	 * Absent data reads as null because exceptions are suppressed, and becomes an empty Optional,
	 * so the builder is not called.
	 */
	private Optional<Map<String, Object>> readData() {
		Map<String, Object> data = cqn.read("$.UPDATE.data", MAP);
		return Optional.ofNullable(data);		
	}
	
	private Optional<List<Map<String, Object>>> readEntries() {
		List<Map<String, Object>> entries = cqn.read("$.UPDATE.entries", LIST_OF_MAPS);
		return Optional.ofNullable(entries);
	}
}

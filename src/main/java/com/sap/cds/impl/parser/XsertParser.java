/*
 * Parses INSERT and UPSERT statements in CQN, which share one layout: a target under into and a
 * required array of entry maps. The kind chosen by the factory method names the top-level key, so
 * both statements use the same path logic.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.TypeRef;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Upsert;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.CqnXsert;
import com.sap.cds.ql.impl.XsertBuilder;

import java.util.List;
import java.util.Map;

public class XsertParser extends CqnParser {

	private final CqnXsert.Kind kind;

	private static final TypeRef<List<Map<String, Object>>> LIST_OF_MAPS = new TypeRef<List<Map<String, Object>>>() {
	};

	private XsertParser(CqnXsert.Kind kind, DocumentContext cqn) {
		super(cqn);
		this.kind = kind;
	}

	public static Insert parseInsert(String cqn) {
		XsertParser parser = new XsertParser(CqnXsert.Kind.INSERT, getDocumentContext(cqn));
		return XsertBuilder.insert(parser.ref()).entries(parser.entries());
	}

	public static Upsert parseUpsert(String cqn) {
		XsertParser parser = new XsertParser(CqnXsert.Kind.UPSERT, getDocumentContext(cqn));
		return XsertBuilder.upsert(parser.ref()).entries(parser.entries());
	}

	/**
	 * The path is built from the kind's string form, so the top-level key of the JSON must match
	 * it.
	 */
	private CqnStructuredTypeRef ref() {
		return TokenParser.ref((JsonNode) cqn.read("$." + kind + ".into"));
	}

	/**
	 * Unlike UPDATE, entries are mandatory: a missing array raises a CqnSyntaxException instead of
	 * yielding null.
	 */
	private List<Map<String, Object>> entries() {
		List<Map<String, Object>> entries = cqn.read("$." + kind + ".entries", LIST_OF_MAPS);
		if (entries == null) {
			throw new CqnSyntaxException(kind + " without entries is not supported");
		}
		return entries;
	}

}

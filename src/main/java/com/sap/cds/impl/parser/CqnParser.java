/*
 * Base for the statement parsers: turns CQN text into a JsonPath document whose reads yield
 * Jackson JsonNode trees, and keeps it for subclasses to query by path. Because exceptions are
 * suppressed, a missing path reads as null instead of throwing, so subclasses treat null as an
 * absent clause.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.InvalidJsonException;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.spi.json.JacksonJsonNodeJsonProvider;
import com.jayway.jsonpath.spi.mapper.JacksonMappingProvider;
import com.sap.cds.ql.cqn.CqnSyntaxException;

public abstract class CqnParser {

	/**
	 * Lenient reader: field names may be unquoted and strings single-quoted, so
	 * {SELECT:{from:{ref:['Books']}}} parses.
	 */
	private static final ObjectMapper mapper = new ObjectMapper() //
			.enable(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES) //
			.enable(JsonParser.Feature.ALLOW_SINGLE_QUOTES);

	private static final Configuration CONFIG = Configuration.defaultConfiguration() //
			.addOptions(Option.SUPPRESS_EXCEPTIONS) //
			.mappingProvider(new JacksonMappingProvider(mapper)) //
			.jsonProvider(new JacksonJsonNodeJsonProvider(mapper));

	protected final DocumentContext cqn;

	protected CqnParser(DocumentContext cqn) {
		this.cqn = cqn;
	}

	/**
	 * Malformed text is rethrown as a CqnSyntaxException that carries the full input.
	 */
	protected static DocumentContext getDocumentContext(String cqn) {
		try {
			return JsonPath.using(CONFIG).parse(cqn);
		} catch (InvalidJsonException ex) {
			throw new CqnSyntaxException("Invalid CQN: " + cqn, ex);
		}
	}
}

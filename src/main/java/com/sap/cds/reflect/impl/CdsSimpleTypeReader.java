/*
 * Turns a CSN type node into a CdsSimpleType. Array nodes are first unwrapped to their items. Each
 * remaining property is then ignored, stored as an integer facet, used to detect a type
 * definition, or reported as unrecognized unless it is an annotation.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollector;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollectorFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CdsSimpleTypeReader {

	private static final IssueCollector issueCollector = IssueCollectorFactory
			.getIssueCollector(CdsSimpleTypeReader.class);

	private CdsSimpleTypeReader() {	}

	public static CdsSimpleType read(String qualifiedName, JsonNode jsonType) {
		// Recurses into the items node under the same qualified name, so an array yields the
		// simple type of its items.
		if (jsonType.has("items")) {
			JsonNode jsonNode = jsonType.get("items");
			return read(qualifiedName, jsonNode);
		}
		String type = jsonType.get("type").asText();
		Iterator<Map.Entry<String, JsonNode>> fields = jsonType.fields();
		Map<String, Object> properties = new HashMap<>();

		boolean isTypeDefinition = false;
		while (fields.hasNext()) {
			String property = fields.next().getKey();
			JsonNode value = jsonType.get(property);
			switch (property) {
				case "type":
				case "key":
				case "virtual":
				case "cardinality":
				case "on":
				case "value":
				case "foreignKeys":
				case "keys":
				case "redirected":
				case "origin":
				case "notNull":
				case "localized":
				case "enum":
				case "$inferred":
				case "target":
				case "default":
					break; // ignore

				case "length":
				case "precision":
				case "scale":
					// Facets are stored as ints, e.g. length 100 becomes the property length =
					// 100.
					properties.put(property, value.asInt());
					break;

				case "kind":
					isTypeDefinition = value.asText().equals("type");
					break;

				default:
					// Unknown properties are reported, but reading continues.
					if (!CdsAnnotationReader.isAnnotation(property)) {
						issueCollector.unrecognized(qualifiedName,
								"The type '%s' contains an unrecognized property '%s'.", qualifiedName, property);
					}
			}
		}

		CdsBaseType baseType = CdsBaseType.cdsType(type);
		// A type definition keeps its own qualified name; otherwise the result is named by the
		// type text, e.g. an element typed cds.String yields a type named cds.String.
		if (isTypeDefinition) {
			return CdsSimpleTypeImpl.create(qualifiedName, baseType, properties);
		}
		return CdsSimpleTypeImpl.create(type, baseType, properties);
	}

}

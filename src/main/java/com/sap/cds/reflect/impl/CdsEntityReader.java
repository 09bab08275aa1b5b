/*
 * Builds an entity from its JSON definition. The abstract flag and the JSON text of the "query"
 * node go to CdsEntityImpl.create. Then the annotations and the bound actions and functions are
 * added to the new entity.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.reflect.CdsEntity;

public class CdsEntityReader {

	private CdsEntityReader() {

	}

	public static CdsEntity read(String qualifiedEntityName, JsonNode csn) {
		CdsEntityImpl newEntity = CdsEntityImpl.create(qualifiedEntityName, isAbstract(csn), getQuery(csn));
		newEntity.addAnnotations(CdsAnnotationReader.read(csn));

		CdsBoundActionAndFunctionReader actionsAndFunctions = new CdsBoundActionAndFunctionReader(csn);
		newEntity.addActions(actionsAndFunctions.getActions());
		newEntity.addFunctions(actionsAndFunctions.getFunctions());

		return newEntity;
	}

	private static String getQuery(JsonNode csn) {
		String query = null;
		if (csn.has("query")) {
			// toString gives the query node's JSON text, which create then parses.
			query = csn.get("query").toString();
		}
		return query;
	}

	private static boolean isAbstract(JsonNode csn) {
		// An absent "abstract" field means false.
		if (csn.has("abstract")) {
			return csn.get("abstract").asBoolean();
		}
		return false;
	}
}

/*
 * Collects the actions and functions declared in an entity's "actions" object. The constructor
 * does all the reading: each entry with kind "action" or "function" is built by the matching
 * static method of CdsUnboundActionAndFunctionReader. Entries without a kind or with another kind
 * are skipped. The getters return the internal lists, not copies.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CdsBoundActionAndFunctionReader {

	List<CdsAction> actionList = new ArrayList<>();
	List<CdsFunction> functionList = new ArrayList<>();

	public CdsBoundActionAndFunctionReader(JsonNode csn) {
		// Without an "actions" field both lists stay empty.
		if (csn.has("actions")) {
			JsonNode jsonNode = csn.get("actions");
			jsonNode.fields().forEachRemaining(e -> addToList(e));
		}

	}

	/**
	 * The map key is passed on as the action or function name.
	 */
	private void addToList(Map.Entry<String, JsonNode> actionEntry) {
		String elementName = actionEntry.getKey();
		JsonNode elementCsn = actionEntry.getValue();
		JsonNode kind = elementCsn.get("kind");
		if (kind != null) {

			if (kind.asText().equals("action")) {
				CdsAction action = CdsUnboundActionAndFunctionReader.readAction(elementName, elementCsn);
				actionList.add(action);
			}

			if (kind.asText().equals("function")) {
				CdsFunction function = CdsUnboundActionAndFunctionReader.readFunction(elementName, elementCsn);
				functionList.add(function);
			}
		}

	}

	public List<CdsAction> getActions() {
		return actionList;
	}

	public List<CdsFunction> getFunctions() {
		return functionList;
	}
}

/*
 * Reads unbound actions and functions from CSN in separate steps. readAction and readFunction
 * create the definition with only its annotations. readParameterList and readReturnType resolve
 * parameter and return types against the model, first as a reference and otherwise as an inline
 * type read with an empty name.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.CdsException;
import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsParameter;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollector;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollectorFactory;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdsUnboundActionAndFunctionReader {
	
	private static final Logger logger = LoggerFactory.getLogger(CdsUnboundActionAndFunctionReader.class);
	private static final IssueCollector issueCollector = IssueCollectorFactory
			.getIssueCollector(CdsUnboundActionAndFunctionReader.class);

	
	private CdsUnboundActionAndFunctionReader() {}

	
	/**
	 * Parameters and the return type are not read here; callers obtain them through
	 * readParameterList and readReturnType.
	 */
	public static CdsAction readAction(String qualifiedName, JsonNode csn) {
		
		CdsActionImpl action = CdsActionImpl.create(qualifiedName);		
		action.addAnnotations(CdsAnnotationReader.read(csn));
		
		return action;
		
	}

	public static CdsFunction readFunction(String qualifiedName, JsonNode csn) {
		
		CdsFunctionImpl function = CdsFunctionImpl.create(qualifiedName);
		function.addAnnotations(CdsAnnotationReader.read(csn));
		
		return function;
		
	}
	
	public static List<CdsParameter> readParameterList(String name, JsonNode jsonStructuredType, CdsModel model) {
		List<CdsParameter> paramList = new LinkedList<>();
		// Without params the empty list is returned, as for an action with no parameters.
		if (jsonStructuredType.has("params")) {
			JsonNode params = jsonStructuredType.get("params");
			Iterator<Map.Entry<String, JsonNode>> fields = params.fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> next = fields.next();
				String paramName = next.getKey();
				// An invalid parameter is logged, reported under name.paramName and left out, so
				// the list holds only the parameters that could be read.
				try {
					// type either defined inline or via flat reference
					CdsType type = CdsModelReader.findType(next.getValue(), model)
							.orElseGet(() -> CdsModelReader.readType("", next.getValue(), model));
					paramList.add(CdsParameterImpl.create(paramName, type));
				} catch (InvalidCsnException e) {
					String pathToElement = name + "." + paramName;
					logger.debug(pathToElement + ": ", e);
					issueCollector.error(pathToElement, e.getMessage());
				}
			}
			return paramList;
		}
		return paramList;
	}

	public static CdsType readReturnType(JsonNode jsonStructuredType, CdsModel model) {
		if (jsonStructuredType.has("returns")) {
			JsonNode returns = jsonStructuredType.get("returns");
			// type can also be defined inline or via reference
			return CdsModelReader.findType(returns, model)
					.orElseGet(() -> CdsModelReader.readType("", returns, model));
		} else if (jsonStructuredType.get("kind").asText().equalsIgnoreCase("function")) {
			throw new CdsException("Missing return type function. Please add the return type in the CDS model.");
		} 
		return null;
	}

}

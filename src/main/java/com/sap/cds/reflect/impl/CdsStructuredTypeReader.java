/*
 * Builds structured types from CSN. readElementList picks the node that holds the elements and
 * hands each entry, with its dotted path, to a fresh CdsElementReader. read then places the
 * resulting elements into a new CdsStructuredTypeImpl, which sets itself as their declaring type.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollector;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollectorFactory;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdsStructuredTypeReader {

	private static final Logger logger = LoggerFactory.getLogger(CdsStructuredTypeReader.class);
	private static final IssueCollector issueCollector = IssueCollectorFactory
			.getIssueCollector(CdsStructuredTypeReader.class);

	private CdsStructuredTypeReader() {	}

	/**
	 * @param qualifiedName
	 *                          name of the structured type in this model
	 */
	public static CdsStructuredType read(String qualifiedName, JsonNode jsonStructuredType, CdsModel model) {
		List<CdsElementImpl<?>> elementList = readElementList(qualifiedName, jsonStructuredType, model);
		CdsStructuredTypeImpl struct = CdsStructuredTypeImpl.create(qualifiedName);
		struct.addElements(elementList);
		return struct;
	}

	public static List<CdsElementImpl<?>> readElementList(String qualifiedName, JsonNode jsonStructuredType,
			CdsModel model) {
		List<CdsElementImpl<?>> elementList = new LinkedList<>();
		// handle only ONE optional property holding the elements, prefer 'elements'

		JsonNode jsonNode;
		// If both properties are present, only elements is read; payload is used only when
		// elements is missing.
		if (jsonStructuredType.has("elements")) {
			jsonNode = jsonStructuredType.get("elements");
		} else if (jsonStructuredType.has("payload")) {
			jsonNode = jsonStructuredType.get("payload");
		} else {
			// A node with neither property gives an empty list, not an error.
			return elementList;
		}

		Iterator<Map.Entry<String, JsonNode>> fields = jsonNode.fields();
		while (fields.hasNext()) {
			String elementName = fields.next().getKey();
			// Errors are caught per element, so one invalid element is logged and reported under
			// its path while the remaining elements are still read and returned.
			try {
				CdsElementImpl<?> elementImpl = readElement(qualifiedName, jsonNode, elementName, model);
				elementList.add(elementImpl);
			} catch (InvalidCsnException e) {
				String pathToElement = qualifiedName + "." + elementName;
				logger.debug(qualifiedName + ": ", e);
				issueCollector.error(pathToElement, e.getMessage());
			}
		}
		return elementList;
	}

	private static CdsElementImpl<?> readElement(String pathToType, final JsonNode elementsObject,
			String elementName, CdsModel model) {
		// The path joins the type and element names, e.g. my.Books and title give my.Books.title,
		// and it is handed to the element reader.
		String pathToElement = pathToType + "." + elementName;
		JsonNode jsonObject = elementsObject.get(elementName);
		return new CdsElementReader(pathToElement, elementName, model).read(jsonObject);
	}

}

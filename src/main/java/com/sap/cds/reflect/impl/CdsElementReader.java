/*
 * Builds one element from its JSON definition. read first resolves the type, taking a type found
 * by CdsModelReader.findType and otherwise reading it from the definition. It then scans the
 * non-annotation fields for the key, virtual, notNull and localized flags. Finally it attaches the
 * annotations read by CdsAnnotationReader. Properties not on the known list are reported to the
 * shared issue collector.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollector;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollectorFactory;

import java.util.Iterator;
import java.util.Map;

public class CdsElementReader {

    private static final IssueCollector issueCollector = IssueCollectorFactory.getIssueCollector(CdsElementReader.class);

	private final String pathToElement;
	private final String elementName;
	private final CdsModel model;

	public CdsElementReader(String pathToElement, String elementName, CdsModel model) {
		this.pathToElement = pathToElement;
		this.elementName = elementName;
		this.model = model;
	}

	@SuppressWarnings("rawtypes")
	public CdsElementImpl<CdsType> read(JsonNode csn) {

		// readType runs only when findType found nothing, since orElseGet calls its supplier
		// lazily.
		CdsType type = CdsModelReader.findType(csn, model)
				.orElseGet(() -> CdsModelReader.readType(pathToElement, csn, model));

		Iterator<Map.Entry<String, JsonNode>> fields = csn.fields();
		boolean isKey = false;
		boolean isVirtual = false;
		boolean notNull = false;
		boolean localized = false;

		while (fields.hasNext()) {
			String property = fields.next().getKey();
			if (!CdsAnnotationReader.isAnnotation(property)) {
				switch (property) {
					// read for later
					case "type":
					case "length":
					case "precision":
					case "scale":
					case "origin":
					case "default":
					case "enum":
					case "elements":
					case "indexNo":
					case "$inferred":
					case "value":
					case "on":
					case "target":
					case "cardinality":
					case "keys":
						break;
					case "key":
						// A missing property leaves its flag false.
						isKey = csn.get(property).asBoolean();
						break;
					case "virtual":
						isVirtual = csn.get(property).asBoolean();
						break;
					case "notNull":
						notNull = csn.get(property).asBoolean();
						break;
					case "localized":
						localized = csn.get(property).asBoolean();
						break;
					default:
					    issueCollector.unrecognized(pathToElement, "The element '%s' contains an unrecognized property '%s'.", pathToElement, property);
						break;
				}
			}
		}

		// localized is not a create argument, so it is applied through the setter right after
		// creation.
		CdsElementImpl<CdsType> newElement = CdsElementImpl.create(elementName, type, isKey, isVirtual, notNull);
		newElement.addAnnotations(CdsAnnotationReader.read(csn));
		newElement.setLocalized(localized);

		return newElement;
	}

}

/*
 * Builds an event from JSON, with annotations from CdsAnnotationReader and elements from
 * CdsStructuredTypeReader.readElementList; each element is attached to the event.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.reflect.CdsEvent;
import com.sap.cds.reflect.CdsModel;

public class CdsEventReader {

	private CdsEventReader() {

	}

	public static CdsEvent read(String qualifiedName, JsonNode csn, CdsModel model) {
		CdsEventImpl event = CdsEventImpl.event(qualifiedName);
		event.addAnnotations(CdsAnnotationReader.read(csn));
		event.addElements(CdsStructuredTypeReader.readElementList(qualifiedName, csn, model));
		return event;
	}
}

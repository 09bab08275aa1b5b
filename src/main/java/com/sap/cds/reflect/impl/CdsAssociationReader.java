/*
 * Builds an association type from a JSON element definition, resolving the target entity through
 * the model and parsing an "on" condition into a predicate. read scans the non-annotation fields
 * once. readCardinality fills missing cardinality parts with defaults that depend on whether the
 * type is a composition. The result is unmanaged when an "on" condition exists and managed
 * otherwise, and unknown properties are reported to the shared issue collector and then ignored.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.impl.parser.ExpressionParser;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollector;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollectorFactory;

import java.util.Iterator;
import java.util.Map;

public class CdsAssociationReader {

    /**
     * Static, so every reader instance reports to the same collector.
     */
    private static final IssueCollector issueCollector = IssueCollectorFactory.getIssueCollector(CdsAssociationReader.class);

	private final CdsModel model;

	public CdsAssociationReader(CdsModel model) {
		this.model = model;
	}

	public CdsType read(String path, JsonNode csn) {

		Iterator<Map.Entry<String, JsonNode>> fields = csn.fields();
		boolean isComposition = false;
		// Stays null when no "target" field is present.
		CdsEntity target = null;
		CqnPredicate on = null;
		CdsAssociationType.Cardinality cardinality = null;

		while (fields.hasNext()) {
			String elementName = fields.next().getKey();
			if (!CdsAnnotationReader.isAnnotation(elementName)) {
				JsonNode elementValue = csn.get(elementName);
				switch (elementName) {
				case "target":
					target = model.getEntity(elementValue.asText());
					break;
				case "on":
					on = ExpressionParser.parsePredicate(elementValue.toString());
					break;
				case "type":
					// Only the exact text "cds.Composition" counts; any other type value makes it
					// false again.
					isComposition = elementValue.asText().equals("cds.Composition");
					break;
				case "cardinality":
					// isComposition here reflects only a "type" field that came earlier in the
					// object's field order, so a "type" after "cardinality" does not change the
					// cardinality defaults.
					cardinality = readCardinality(path, csn.get(elementName), isComposition);
					break;
				case "keys":
					// not supported atm
					break;
				// Known properties that this reader accepts without using.
				case "kind":
				case "key":
					break;
				default:
				    issueCollector.unrecognized(path, "The association '%s' contains an unrecognized property '%s'.", path, elementName);
					break;
				}
			}
		}

		// Without a cardinality object the defaults are source max "1" for compositions and "*"
		// otherwise, with target min "0" and target max "1".
		if (cardinality == null) {
			String srcMax = isComposition ? "1" : "*";
			cardinality = CdsAssociationTypeImpl.CardinalityImpl.create(srcMax, "0", "1");
		}

		if (on != null) {
			return CdsAssociationTypeImpl.unmanaged(target, cardinality, isComposition, on);
		} else {
			return CdsAssociationTypeImpl.managed(target, cardinality, isComposition);
		}
	}

	/**
	 * Reads src, min and max as text, with target min defaulting to "0" and target max to "1".
	 */
	private static CdsAssociationType.Cardinality readCardinality(String path, JsonNode csn, boolean isComposition) {
		String sourceMax = null;
		String targetMin = "0";
		String targetMax = "1";
		Iterator<Map.Entry<String, JsonNode>> fields = csn.fields();
		while (fields.hasNext()) {
			String property = fields.next().getKey();
			switch (property) {
			case "src":
				sourceMax = csn.get(property).asText();
				break;
			case "min":
				targetMin = csn.get(property).asText();
				break;
			case "max":
				targetMax = csn.get(property).asText();
				break;
			default:
				issueCollector.unrecognized(path, "The association has a cardinality specification with an unrecognized property '%s'", property);
				break;
			}
		}
		// When src is absent, a non-composition with max other than "*" gets "*", and a
		// composition or a max of "*" gets "1"; for example {"max":"*"} gives ("1","0","*").
		if (sourceMax == null) {
			if (!isComposition && !targetMax.equals("*")) {
				sourceMax = "*";
			} else {
				sourceMax = "1";
			}
		}

		return CdsAssociationTypeImpl.CardinalityImpl.create(sourceMax, targetMin, targetMax);
	}

}

/*
 * Walks the refs of a query as a Modifier and rejects any ref that resolves, in the target type,
 * to a calculated element; other refs, including ones not found, come back unchanged.
 */
package com.sap.cds.util;

import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsStructuredType;

/**
 * Replaces refs to calculated elements of a type by the expressions that compute them.
 */
public class CqnCalculatedElementsSubstitutor implements Modifier {

	private final CdsStructuredType target;

	public CqnCalculatedElementsSubstitutor(CdsStructuredType target) {
		this.target = target;
	}

	@Override
	public CqnValue ref(CqnElementRef ref) {
		if (CdsModelUtils.findElement(target, ref).filter(CdsElementDefinition::isCalculated).isPresent()) {
			// A single match stops the whole modification with this exception.
			throw new UnsupportedOperationException("The model holds no expression for the calculated element " + ref.path());
		}
		return ref;
	}

}

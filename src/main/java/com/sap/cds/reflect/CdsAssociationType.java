/*
 * Describes an association or a composition: its target entity, cardinality, key elements and an
 * optional on condition.
 */
package com.sap.cds.reflect;

import java.util.Optional;
import java.util.stream.Stream;

import com.sap.cds.ql.cqn.CqnPredicate;

public interface CdsAssociationType extends CdsType {

	CdsEntity getTarget();

	Cardinality getCardinality();

	boolean isComposition();

	Stream<CdsElement> keys();

	Optional<CqnPredicate> onCondition();

	@Override
	default String getQualifiedName() {
		// The qualified name depends only on isComposition, not on the model, so it is always one
		// of the two built-in names.
		return isComposition() ? "cds.Composition" : "cds.Association";
	}

	interface Cardinality {

		String getSourceMax();

		String getTargetMin();

		String getTargetMax();

	}

}

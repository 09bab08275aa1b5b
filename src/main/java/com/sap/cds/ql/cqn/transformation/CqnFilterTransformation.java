/*
 * A transformation that holds a filter predicate; accept calls the visitor's filter overload,
 * which does nothing unless it is overridden.
 */
package com.sap.cds.ql.cqn.transformation;

import com.sap.cds.ql.cqn.CqnPredicate;

public interface CqnFilterTransformation extends CqnTransformation {

	CqnPredicate filter();

	@Override
	default void accept(CqnTransformationVisitor visitor) {
		visitor.visit(this);
	}

}

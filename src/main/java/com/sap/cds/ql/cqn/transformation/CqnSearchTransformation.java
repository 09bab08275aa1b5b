/*
 * A transformation that holds a search predicate; accept calls the search overload, which the
 * compiler picks from the static type of this.
 */
package com.sap.cds.ql.cqn.transformation;

import com.sap.cds.ql.cqn.CqnPredicate;

public interface CqnSearchTransformation extends CqnTransformation {

	CqnPredicate search();

	@Override
	default void accept(CqnTransformationVisitor visitor) {
		visitor.visit(this);
	}

}

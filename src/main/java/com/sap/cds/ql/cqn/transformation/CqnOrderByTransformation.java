/*
 * A transformation that holds the list of sort specifications for the rows; accept routes the
 * visitor to its order-by overload.
 */
package com.sap.cds.ql.cqn.transformation;

import java.util.List;

import com.sap.cds.ql.cqn.CqnSortSpecification;

public interface CqnOrderByTransformation extends CqnTransformation {

	List<CqnSortSpecification> orderBy();

	@Override
	default void accept(CqnTransformationVisitor visitor) {
		visitor.visit(this);
	}

}

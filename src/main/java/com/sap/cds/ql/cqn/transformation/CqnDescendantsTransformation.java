/*
 * A descendants subset of a hierarchy that passes itself to the matching visit overload of the
 * visitor.
 */
package com.sap.cds.ql.cqn.transformation;

public interface CqnDescendantsTransformation extends CqnHierarchySubsetTransformation {

	@Override
	default void accept(CqnTransformationVisitor visitor) {
		visitor.visit(this);
	}

}

package com.sap.cds.ql.cqn.transformation;

/**
 * A step that transforms the rows of a query, such as a filter or a hierarchy function.
 */
public interface CqnTransformation {

	/**
	 * Each kind calls its own overload, so a new kind needs a new visitor method.
	 */
	void accept(CqnTransformationVisitor visitor);

}

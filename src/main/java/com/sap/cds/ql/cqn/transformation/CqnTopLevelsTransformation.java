package com.sap.cds.ql.cqn.transformation;

import java.util.Map;

/**
 * The top levels of a hierarchy, with the nodes that are expanded further.
 */
public interface CqnTopLevelsTransformation extends CqnTransformation {

	/**
	 * @return the number of levels, or a negative number for all
	 */
	long levels();

	/**
	 * @return the node ids to expand, each with the number of levels to expand it by
	 */
	Map<Object, Long> expandLevels();

	/**
	 * Dispatches to the top levels overload of the visitor.
	 */
	@Override
	default void accept(CqnTransformationVisitor visitor) {
		visitor.visit(this);
	}

}

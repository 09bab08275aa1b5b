package com.sap.cds.ql.cqn.transformation;

import java.util.List;

/**
 * A subset of a hierarchy, relative to the start nodes the transformations select.
 */
public interface CqnHierarchySubsetTransformation extends CqnTransformation {

	List<CqnTransformation> transformations();

	/**
	 * Read together with keepStart to bound the subset around the start nodes.
	 */
	int distanceFromStart();

	boolean keepStart();

}

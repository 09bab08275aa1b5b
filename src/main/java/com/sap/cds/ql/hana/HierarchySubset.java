package com.sap.cds.ql.hana;

import com.sap.cds.ql.TableFunction;
import com.sap.cds.ql.cqn.CqnPredicate;

/**
 * Builds the ancestors or descendants of the start nodes of a hierarchy.
 */
public interface HierarchySubset extends CqnHierarchySubset, TableFunction<HierarchySubset> {

	HierarchySubset startWhere(CqnPredicate startWhere);

	HierarchySubset from(int from);

	HierarchySubset to(int to);

	/**
	 * Two distance forms: a from and to range, or a distance from the start together with whether
	 * to keep the start.
	 */
	HierarchySubset distance(int from, int to);

	HierarchySubset distance(int distanceFromStart, boolean keepStart);

}

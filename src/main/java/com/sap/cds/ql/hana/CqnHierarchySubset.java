package com.sap.cds.ql.hana;

import java.util.Optional;

import com.sap.cds.ql.cqn.CqnPredicate;

/**
 * The ancestors or descendants of the start nodes of a hierarchy, within a distance from them.
 */
public interface CqnHierarchySubset extends CqnHierarchy {

	Optional<CqnPredicate> startWhere();

	int from();

	int to();

	/**
	 * These are two separate flags; read the one you need rather than negating the other.
	 */
	boolean isAncestors();

	boolean isDescendants();

}

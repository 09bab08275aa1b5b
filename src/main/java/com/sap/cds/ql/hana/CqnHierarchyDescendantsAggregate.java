package com.sap.cds.ql.hana;

import java.util.List;
import java.util.Optional;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelectListValue;

/**
 * Aggregates the measures of each node of a hierarchy over its descendants.
 */
public interface CqnHierarchyDescendantsAggregate extends CqnHierarchy {

	List<CqnSelectListValue> measures();

	/**
	 * Empty when the aggregate has no where predicate.
	 */
	Optional<CqnPredicate> where();

}

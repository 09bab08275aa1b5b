package com.sap.cds.ql.hana;

import java.util.List;
import java.util.Optional;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSortSpecification;

/**
 * Generates a hierarchy from the parent and node ids of the rows of its source.
 */
public interface CqnHierarchyGenerator extends CqnHierarchy {

	List<CqnSortSpecification> orderBy();

	Optional<CqnPredicate> startWhere();

	/**
	 * Boxed, so unboxing a null depth throws NullPointerException.
	 */
	Integer depth();

}

package com.sap.cds.ql.hana;

import java.util.List;

import com.sap.cds.ql.TableFunction;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelectListValue;

/**
 * Builds the aggregate of measures over the descendants of each node of a hierarchy.
 */
public interface HierarchyDescendantsAggregate
		extends CqnHierarchyDescendantsAggregate, TableFunction<HierarchyDescendantsAggregate> {

	HierarchyDescendantsAggregate measures(List<CqnSelectListValue> measures);

	/**
	 * where and filter are separate setters; the aggregate exposes only where, as an Optional.
	 */
	HierarchyDescendantsAggregate where(CqnPredicate where);

	HierarchyDescendantsAggregate filter(CqnPredicate filter);

}

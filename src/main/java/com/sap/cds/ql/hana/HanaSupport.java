package com.sap.cds.ql.hana;

import java.util.List;

import com.sap.cds.ql.Source;
import com.sap.cds.ql.cqn.CqnSelectListValue;

/**
 * Creates the builders of HANA's hierarchy functions; found through the service loader.
 */
public interface HanaSupport {

	/**
	 * The HANA factories get their builders only through an implementation of this interface.
	 */
	Hierarchy hierarchy(Source<?> source);

	HierarchySubset ancestors(Source<?> source);

	HierarchySubset descendants(Source<?> source);

	HierarchyDescendantsAggregate descendantsAggregate(Source<?> source, List<CqnSelectListValue> measures);

}

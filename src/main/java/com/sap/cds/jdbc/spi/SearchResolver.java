package com.sap.cds.jdbc.spi;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.reflect.CdsStructuredType;

/**
 * Turns the search of a query into predicates over the searchable elements.
 */
public interface SearchResolver {

	/**
	 * Returns the select to run in place of the given one, with its search resolved.
	 */
	CqnSelect resolve(CqnSelect select);

	/**
	 * @return the search expression as a predicate over the searchable elements of the row type
	 */
	CqnPredicate resolve(CqnPredicate searchExpression, CdsStructuredType rowType);

}

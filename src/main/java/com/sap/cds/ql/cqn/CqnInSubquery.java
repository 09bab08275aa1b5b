package com.sap.cds.ql.cqn;

/**
 * A value that is one of the rows of a subquery.
 */
public interface CqnInSubquery extends CqnPredicate {

	CqnValue value();

	/**
	 * The rows that value is tested against; the query selects one column.
	 */
	CqnSelect query();

}

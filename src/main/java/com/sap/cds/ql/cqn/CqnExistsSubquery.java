package com.sap.cds.ql.cqn;

/**
 * A subquery that has a row.
 */
public interface CqnExistsSubquery extends CqnPredicate {

	/**
	 * No accept override, so visiting uses the token walk of CqnExpression.
	 */
	CqnSelect subquery();

}

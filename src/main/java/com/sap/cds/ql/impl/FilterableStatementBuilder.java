package com.sap.cds.ql.impl;

import com.sap.cds.ql.cqn.CqnPredicate;

/**
 * A statement builder with a where clause.
 */
public interface FilterableStatementBuilder {

	/**
	 * Returns the builder for chaining; an implementation may narrow the return type.
	 */
	FilterableStatementBuilder where(CqnPredicate predicate);

}

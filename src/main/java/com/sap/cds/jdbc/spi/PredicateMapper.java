package com.sap.cds.jdbc.spi;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnValue;

/**
 * Rewrites predicates and values into forms the database supports.
 */
@FunctionalInterface
public interface PredicateMapper {

	CqnPredicate apply(CqnPredicate predicate);

	/**
	 * Values are kept as they are by default, so only predicates need an implementation.
	 */
	default CqnValue apply(CqnValue value) {
		return value;
	}

}

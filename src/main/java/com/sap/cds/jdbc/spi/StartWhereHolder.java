package com.sap.cds.jdbc.spi;

import java.util.Optional;

import com.sap.cds.ql.cqn.CqnPredicate;

/**
 * A hierarchy function that starts at the nodes a predicate selects.
 */
public interface StartWhereHolder<T> {

	/**
	 * Empty when the function starts without a predicate.
	 */
	Optional<CqnPredicate> startWhere();

	T startWhere(CqnPredicate startWhere);

}

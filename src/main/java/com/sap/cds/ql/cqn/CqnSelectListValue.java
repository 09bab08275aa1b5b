package com.sap.cds.ql.cqn;

import java.util.Optional;

/**
 * A value in a select list, with its alias.
 */
public interface CqnSelectListValue extends CqnSelectListItem {

	CqnValue value();

	@Override
	Optional<String> alias();

	@Override
	default CqnToken token() {
		return value();
	}

	/**
	 * Only the value is visited; the alias plays no part.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		value().accept(visitor);
	}

}

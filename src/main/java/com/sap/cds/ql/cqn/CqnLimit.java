/*
 * Rows and an optional offset; accept visits those values, never the limit itself.
 */
package com.sap.cds.ql.cqn;

import java.util.Optional;

public interface CqnLimit extends CqnToken {

	CqnValue rows();

	Optional<CqnValue> offset();

	@Override
	default void accept(CqnVisitor visitor) {
		rows().accept(visitor);
		offset().ifPresent(o -> o.accept(visitor));
	}

}

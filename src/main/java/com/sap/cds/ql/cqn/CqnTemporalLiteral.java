/*
 * A date or time literal; accept calls only its own visit overload.
 */
package com.sap.cds.ql.cqn;

import java.time.temporal.Temporal;

public interface CqnTemporalLiteral<T extends Temporal> extends CqnLiteral<T> {

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}

/*
 * Tests a value against a low and a high bound; accept visits the value, low, high, then the
 * predicate.
 */
package com.sap.cds.ql.cqn;

public interface CqnBetweenPredicate extends CqnPredicate {

	CqnValue value();

	CqnValue low();

	CqnValue high();

	@Override
	default void accept(CqnVisitor visitor) {
		value().accept(visitor);
		low().accept(visitor);
		high().accept(visitor);
		visitor.visit(this);
	}

}

/*
 * Tests a value against a value set; accept visits the value, then the set, then itself.
 */
package com.sap.cds.ql.cqn;

public interface CqnInPredicate extends CqnPredicate {

	CqnValue value();

	CqnValue valueSet();

	@Override
	default void accept(CqnVisitor visitor) {
		value().accept(visitor);
		valueSet().accept(visitor);
		visitor.visit(this);
	}

}

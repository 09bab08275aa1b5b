/*
 * Negates one predicate; accept visits it first, then the negation.
 */
package com.sap.cds.ql.cqn;

public interface CqnNegation extends CqnPredicate {

	CqnPredicate predicate();

	@Override
	default void accept(CqnVisitor visitor) {
		predicate().accept(visitor);
		visitor.visit(this);
	}

}

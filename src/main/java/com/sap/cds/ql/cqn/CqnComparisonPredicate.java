/*
 * Compares two values with one operator; accept visits left, then right, then the predicate. The
 * public symbol field holds the operator's text, e.g. NE is "<>".
 */
package com.sap.cds.ql.cqn;

public interface CqnComparisonPredicate extends CqnPredicate {

	Operator operator();

	CqnValue left();

	CqnValue right();

	@Override
	default void accept(CqnVisitor visitor) {
		left().accept(visitor);
		right().accept(visitor);
		visitor.visit(this);
	}

	enum Operator {
		EQ("="), NE("<>"), LT("<"), GT(">"), LE("<="), GE(">="), IS("is"), IS_NOT("is not");

		public final String symbol;

		Operator(String symbol) {
			this.symbol = symbol;
		}
	}

}

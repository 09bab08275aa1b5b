package com.sap.cds.ql.cqn;

/**
 * Two strings joined by an operator, such as the concatenation.
 */
public interface CqnStringExpression extends CqnValue {

	CqnValue left();

	Operator operator();

	CqnValue right();

	/**
	 * Post-order: the left string, then the right one, then this node.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		left().accept(visitor);
		right().accept(visitor);
		visitor.visit(this);
	}

	/**
	 * CONCAT is the only operator; its symbol is written as ||.
	 */
	enum Operator {
		CONCAT("||");

		private final String symbol;

		Operator(String symbol) {
			this.symbol = symbol;
		}

		public String symbol() {
			return symbol;
		}
	}

}

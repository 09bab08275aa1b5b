/*
 * A binary arithmetic expression of two values with one of four operators; accept visits the left
 * operand, then the right, then the expression, so a visitor sees the operands first.
 */
package com.sap.cds.ql.cqn;

public interface CqnArithmeticExpression extends CqnValue {

	CqnValue left();

	Operator operator();

	CqnValue right();

	@Override
	default void accept(CqnVisitor visitor) {
		left().accept(visitor);
		right().accept(visitor);
		visitor.visit(this);
	}

	enum Operator {
		ADD("+"), SUB("-"), MUL("*"), DIV("/");

		private final String symbol;

		Operator(String symbol) {
			this.symbol = symbol;
		}

		public String symbol() {
			return symbol;
		}
	}

}

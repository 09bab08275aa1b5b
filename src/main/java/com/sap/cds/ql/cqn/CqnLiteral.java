package com.sap.cds.ql.cqn;

public interface CqnLiteral<T> extends CqnValue {

	T value();

	/**
	 * @return true if the literal is written into the SQL text, false if it is bound as a parameter
	 */
	default boolean isConstant() {
		// By default a literal is bound as a parameter, unless an implementation returns true.
		return false;
	}

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}

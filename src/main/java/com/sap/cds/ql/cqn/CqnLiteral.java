package com.sap.cds.ql.cqn;

public interface CqnLiteral<T> extends CqnValue {

	T value();

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}

package com.sap.cds.ql.cqn;

public interface CqnParameter extends CqnValue {

	String getName();

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}

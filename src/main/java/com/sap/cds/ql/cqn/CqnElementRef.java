package com.sap.cds.ql.cqn;

public interface CqnElementRef extends CqnValue, CqnReference, CqnSelectListItem {

	@Override
	default CqnToken token() {
		return this;
	}

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}

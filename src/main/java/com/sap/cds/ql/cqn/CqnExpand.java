package com.sap.cds.ql.cqn;

public interface CqnExpand extends CqnSelectListItem, CqnToken {

	@Override
	default void accept(CqnVisitor visitor) {
	}

}

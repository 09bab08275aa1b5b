package com.sap.cds.ql.cqn;

/**
 * A query used as a value.
 */
public interface CqnSubquery extends CqnValue {

	CqnSelect query();

	/**
	 * Only the subquery token is visited; its inner select is not walked here.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}

/*
 * A string literal; accept calls visit(CqnStringLiteral), not the general literal visit.
 */
package com.sap.cds.ql.cqn;

public interface CqnStringLiteral extends CqnLiteral<String> {

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}

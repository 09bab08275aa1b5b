/*
 * A numeric literal; accept calls visit(CqnNumericLiteral), not the general literal visit.
 */
package com.sap.cds.ql.cqn;

public interface CqnNumericLiteral<N extends Number> extends CqnLiteral<N> {

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}

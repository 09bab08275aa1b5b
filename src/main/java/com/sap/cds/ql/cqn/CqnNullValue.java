/*
 * The null value; accept calls only the visitor's null-value visit.
 */
package com.sap.cds.ql.cqn;

public interface CqnNullValue extends CqnValue {

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}

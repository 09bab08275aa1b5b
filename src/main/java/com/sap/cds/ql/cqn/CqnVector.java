package com.sap.cds.ql.cqn;

/**
 * A vector of numbers, as a value.
 */
public interface CqnVector extends CqnValue {

	/**
	 * Typed as Object; the caller has to know the vector's representation.
	 */
	Object value();

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}

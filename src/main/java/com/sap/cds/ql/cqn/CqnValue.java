package com.sap.cds.ql.cqn;

import java.util.Optional;

public interface CqnValue extends CqnToken {

	default boolean isRef() {
		return this instanceof CqnElementRef;
	}

	/**
	 * Casts without a check: a value that is not an element ref throws ClassCastException, so test
	 * isRef first.
	 */
	default CqnElementRef asRef() {
		return (CqnElementRef) this;
	}

	default boolean isLiteral() {
		return this instanceof CqnLiteral;
	}

	default boolean isNullValue() {
		return this instanceof CqnNullValue;
	}

	/**
	 * @return the name of the CDS type the value is cast to, if any
	 */
	default Optional<String> type() {
		return Optional.empty();
	}

}

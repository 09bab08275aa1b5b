package com.sap.cds.ql.cqn;

import java.util.stream.Stream;

/**
 * A list of values, such as the right side of an IN predicate.
 */
public interface CqnListValue extends CqnValue {

	/**
	 * accept consumes this stream, so each call should return a fresh one.
	 */
	Stream<CqnValue> values();

	@Override
	default void accept(CqnVisitor visitor) {
		values().forEach(v -> v.accept(visitor));
		visitor.visit(this);
	}

}

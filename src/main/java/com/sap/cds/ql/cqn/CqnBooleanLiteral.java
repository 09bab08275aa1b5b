package com.sap.cds.ql.cqn;

import java.util.stream.Stream;

/**
 * A boolean literal, which is also the predicate that is always or never true.
 */
public interface CqnBooleanLiteral extends CqnLiteral<Boolean>, CqnPredicate {

	/**
	 * A boolean literal has no parts, so it is its own only token.
	 */
	@Override
	default Stream<CqnToken> tokens() {
		return Stream.of(this);
	}

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}

/*
 * A token made of tokens; accept visits each token in stream order, then the expression.
 */
package com.sap.cds.ql.cqn;

import java.util.stream.Stream;

public interface CqnExpression extends CqnToken {

	@Override
	Stream<CqnToken> tokens();

	@Override
	default void accept(CqnVisitor visitor) {
		tokens().forEach(t -> t.accept(visitor));
		visitor.visit(this);
	}

}

package com.sap.cds.ql.cqn;

import java.util.List;

/**
 * Tests if a string value contains, starts or ends with a term.
 */
public interface CqnContainmentTest extends CqnPredicate {

	Position position();

	CqnValue value();

	CqnValue term();

	boolean caseInsensitive();

	/**
	 * The value comes first and the term second, the same order accept visits them in.
	 */
	default List<CqnValue> args() {
		return List.of(value(), term());
	}

	@Override
	default void accept(CqnVisitor visitor) {
		value().accept(visitor);
		term().accept(visitor);
		visitor.visit(this);
	}

	enum Position {
		START, ANY, END
	}

}

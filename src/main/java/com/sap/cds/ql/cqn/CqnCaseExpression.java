/*
 * Holds the case list of a CASE with their results and the fallback value; accept visits each
 * case's condition then its value, then the default, then the expression itself.
 */
package com.sap.cds.ql.cqn;

import java.util.List;

/**
 * CASE WHEN condition THEN value ... ELSE default END.
 */
public interface CqnCaseExpression extends CqnValue {

	List<Case> cases();

	CqnValue defaultValue();

	@Override
	default void accept(CqnVisitor visitor) {
		cases().forEach(c -> {
			c.condition().accept(visitor);
			c.value().accept(visitor);
		});
		defaultValue().accept(visitor);
		visitor.visit(this);
	}

	interface Case {

		CqnPredicate condition();

		CqnValue value();

	}

}

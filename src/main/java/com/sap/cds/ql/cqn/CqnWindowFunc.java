package com.sap.cds.ql.cqn;

import java.util.List;

/**
 * A function over a window of rows: func(args) OVER (PARTITION BY ... ORDER BY ...).
 */
public interface CqnWindowFunc extends CqnFunc {

	WindowSpecification window();

	@Override
	default void accept(CqnVisitor visitor) {
		// Parts first: arguments, then partition values, then sort specifications, and the
		// function itself last.
		args().forEach(a -> a.accept(visitor));
		window().partitionBy().forEach(p -> p.accept(visitor));
		window().orderBy().forEach(o -> o.accept(visitor));
		visitor.visit(this);
	}

	interface WindowSpecification {

		List<CqnValue> partitionBy();

		List<CqnSortSpecification> orderBy();

	}

}

/*
 * A CQN predicate with fluent and, or and not, which delegate to CQL.
 */
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnPredicate;

public interface Predicate extends CqnPredicate {

	default Predicate and(CqnPredicate other) {
		return CQL.and(this, other);
	}

	default Predicate or(CqnPredicate other) {
		return CQL.or(this, other);
	}

	default Predicate or(CqnPredicate other, CqnPredicate... more) {
		// Folds to the left: a.or(b, c, d) builds or(or(or(a, b), c), d).
		Predicate or = or(other);
		for (CqnPredicate p : more) {
			or = CQL.or(or, p);
		}
		return or;
	}

	default Predicate not() {
		return CQL.not(this);
	}

}

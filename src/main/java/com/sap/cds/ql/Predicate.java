package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnPredicate;

public interface Predicate extends CqnPredicate {

	Predicate and(CqnPredicate other);

	Predicate or(CqnPredicate other);

	Predicate or(CqnPredicate other, CqnPredicate... more);

	Predicate not();

}

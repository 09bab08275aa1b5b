package com.sap.cds.ql.impl;

import com.sap.cds.impl.builder.model.MatchPredicate;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnMatchPredicate;
import com.sap.cds.ql.cqn.Modifier;

/**
 * A {@link Modifier} whose comparisons are copied as builder predicates, so that an override can
 * hand on to the default.
 */
public interface LeanModifier extends Modifier {

	@Override
	default Predicate match(CqnMatchPredicate match) {
		// Rebuilds the match from its ref, quantifier and inner predicate, passing null when there
		// is no inner predicate.
		return MatchPredicate.match(match.ref(), match.quantifier(), match.predicate().orElse(null));
	}

	@Override
	default Predicate comparison(Value<?> lhs, CqnComparisonPredicate.Operator op, Value<?> rhs) {
		// The same call as in Modifier, but typed Predicate so an override can keep building on
		// the result.
		return CQL.comparison(lhs, op, rhs);
	}

}

package com.sap.cds.ql.cqn;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Value;

/**
 * Changes parts of a statement or expression while it is copied; each method gives the copy of the
 * part it is called with and leaves it as it is unless it is overridden.
 */
public interface Modifier {

	default CqnStructuredTypeRef ref(CqnStructuredTypeRef ref) {
		return ref;
	}

	/**
	 * May return any value, not only a ref, to replace the element ref.
	 */
	default CqnValue ref(CqnElementRef ref) {
		return ref;
	}

	default CqnPredicate match(CqnMatchPredicate match) {
		return match;
	}

	default CqnSelectListItem expand(CqnExpand expand) {
		return expand;
	}

	default CqnPredicate in(CqnInSubquery in) {
		return in;
	}

	/**
	 * Builds a new comparison from the copied sides; the original predicate is never returned.
	 */
	default CqnPredicate comparison(Value<?> lhs, CqnComparisonPredicate.Operator op, Value<?> rhs) {
		return CQL.comparison(lhs, op, rhs);
	}

}

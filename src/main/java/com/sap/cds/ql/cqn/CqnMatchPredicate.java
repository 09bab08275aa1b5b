package com.sap.cds.ql.cqn;

import java.util.Optional;

/**
 * A predicate that is true if any, or all, of the entities a to-many path reaches match a
 * predicate.
 */
public interface CqnMatchPredicate extends CqnPredicate {

	enum Quantifier {
		ANY, ALL
	}

	CqnStructuredTypeRef ref();

	Optional<CqnPredicate> predicate();

	Quantifier quantifier();

	/**
	 * Visits only this node, not the predicate or the filters in the ref.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}

package com.sap.cds.ql.cqn;

/**
 * A search term, as a predicate that is true if the term is found in a searchable element.
 */
public interface CqnSearchTermPredicate extends CqnSearchPredicate {

	/**
	 * Overridden so that visit(this) resolves with the static type of this interface.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}

/*
 * A search predicate; accept visits only itself, through the search-predicate overload.
 */
package com.sap.cds.ql.cqn;

public interface CqnSearchPredicate extends CqnPredicate {

	String searchTerm();

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}

/*
 * A predicate that holds a raw search term. In token streams the term appears as one literal
 * value, so code walking the tokens sees it as a plain literal.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.cqn.CqnSearchTermPredicate;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.stream.Stream;

public class SearchPredicate extends AbstractPredicate implements CqnSearchTermPredicate {

	private final String searchTerm;

	public SearchPredicate(String searchTerm) {
		this.searchTerm = searchTerm;
	}

	@Override
	public String searchTerm() {
		return searchTerm;
	}

	@Override
	public Stream<CqnToken> tokens() {
		return LiteralImpl.literal(searchTerm).tokens();
	}
}

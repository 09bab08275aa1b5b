package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.stream.Stream;

/**
 * Negates a wrapped predicate, rendered as "not" followed by the predicate's tokens in brackets.
 */
public class Negation extends AbstractPredicate implements CqnNegation {

	private final CqnPredicate predicate;

	private Negation(CqnPredicate p) {
		this.predicate = p;
	}

	public static Predicate not(CqnPredicate p) {
		return new Negation(p);
	}

	public CqnPredicate predicate() {
		return predicate;
	}

	@Override
	public Stream<CqnToken> tokens() {
		CqnTokenListBuilder tokens = new CqnTokenListBuilder();
		tokens.add("not");
		// The brackets are always added, so "not" covers the whole inner predicate, for example
		// not (a = 1 or b = 2), rather than only its first comparison.
		tokens.add("(");
		tokens.addAll(predicate.tokens());
		tokens.add(")");
		return tokens.stream();
	}

}

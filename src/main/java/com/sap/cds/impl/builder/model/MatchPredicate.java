/*
 * Represents a predicate that applies a quantifier to the entities a structured ref reaches, with
 * an optional inner condition. any is a shortcut for the ANY quantifier.
 */
package com.sap.cds.impl.builder.model;

import java.util.Optional;
import java.util.stream.Stream;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnMatchPredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnToken;

/**
 * A match predicate over the entities a path reaches; before SQL is written it becomes an exists
 * subquery.
 */
public class MatchPredicate extends AbstractPredicate implements CqnMatchPredicate {

	private final CqnStructuredTypeRef ref;
	private final Quantifier quantifier;
	private final CqnPredicate predicate;

	private MatchPredicate(CqnStructuredTypeRef ref, Quantifier quantifier, CqnPredicate predicate) {
		this.ref = ref;
		this.quantifier = quantifier;
		this.predicate = predicate;
	}

	public static MatchPredicate match(CqnStructuredTypeRef ref, Quantifier quantifier, CqnPredicate predicate) {
		return new MatchPredicate(ref, quantifier, predicate);
	}

	public static MatchPredicate any(CqnStructuredTypeRef ref, CqnPredicate predicate) {
		return match(ref, Quantifier.ANY, predicate);
	}

	@Override
	public CqnStructuredTypeRef ref() {
		return ref;
	}

	@Override
	public Optional<CqnPredicate> predicate() {
		// The stored predicate may be null, so a match without a condition gives an empty Optional
		// here, and toJson then leaves out the where key.
		return Optional.ofNullable(predicate);
	}

	@Override
	public Quantifier quantifier() {
		return quantifier;
	}

	@Override
	public Stream<CqnToken> tokens() {
		// The match is emitted as a single token, itself, rather than as a sequence of parts.
		return Stream.of(this);
	}

	@Override
	public String toJson() {
		// The quantifier is written as its lowercase enum name next to the ref's segments; for
		// example ANY becomes any.
		Jsonizer json = Jsonizer.object("ref", ref.segments()).put("quantifier", quantifier.name().toLowerCase());
		predicate().ifPresent(p -> json.put("where", p));
		return json.toJson();
	}

}

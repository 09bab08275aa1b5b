/*
 * Supplies the combining operations and the JSON form shared by the predicate classes. Subclasses
 * provide only their tokens, and toJson writes them as a CQN token array.
 */
package com.sap.cds.impl.builder.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnPredicate;

/**
 * Base of the predicates: combines them and writes them as the CQN token array.
 */
public abstract class AbstractPredicate implements Predicate {

	@Override
	public Predicate and(CqnPredicate other) {
		// A null operand leaves this predicate as the result, with no conjunction built.
		if (other == null) {
			return this;
		}
		return new Conjunction(this, other);
	}

	@Override
	public Predicate or(CqnPredicate other) {
		return new Disjunction(this, other);
	}

	@Override
	public Predicate or(CqnPredicate other, CqnPredicate... more) {
		// List.of rejects null, so a null other throws NullPointerException here. The result is
		// one flat disjunction of this, other and more, in that order; for example, a.or(b, c, d)
		// holds four operands.
		List<CqnPredicate> predicates = new ArrayList<>(List.of(this, other));
		predicates.addAll(Arrays.asList(more));
		return new Disjunction(predicates);
	}

	@Override
	public Predicate not() {
		return Negation.not(this);
	}

	@Override
	public String toJson() {
		return Jsonizer.json(tokens().collect(Collectors.toList()));
	}

	@Override
	public String toString() {
		return toJson();
	}

}

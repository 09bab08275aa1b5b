package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnPredicate;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collector;
import java.util.stream.Collectors;

public class Disjunction extends Connective {

	public Disjunction(List<CqnPredicate> predicates) {
		super(CqnConnectivePredicate.Operator.OR, predicates);
	}

	public Disjunction(CqnPredicate p1, CqnPredicate p2) {
		super(CqnConnectivePredicate.Operator.OR, p1, p2);
	}

	@Override
	public Predicate or(CqnPredicate other, CqnPredicate... more) {
		// Appends to this disjunction in place and returns the same object rather than a new
		// predicate.
		predicates.add(other);
		or(more);
		return this;
	}

	public Predicate or(CqnPredicate... p) {
		predicates.addAll(Arrays.asList(p));
		return this;
	}

	public static CqnPredicate or(CqnPredicate p1, CqnPredicate p2) {
		// A null operand counts as absent: or(p, null) yields p, and or(null, null) yields null.
		if (p1 == null || p2 == null) {
			return p1 != null ? p1 : p2;
		}
		return new Disjunction(p1, p2);
	}

	/**
	 * Reduces over null predicates and disjuncts them. For example, can be used to
	 * reduce over a stream of predicates in the case that nothing else has to be
	 * conjuncted.
	 */
	public static Collector<CqnPredicate, ?, Optional<CqnPredicate>> or() {
		// With no identity value, an empty stream gives Optional.empty() and a single predicate
		// comes back unchanged.
		return Collectors.reducing(Disjunction::or);
	}

}

/*
 * AND of predicates. Its static helpers tolerate null and return the other operand unchanged when
 * one is missing, instead of building a one-sided conjunction.
 */
package com.sap.cds.impl.builder.model;

import java.util.List;
import java.util.Optional;

import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnPredicate;

public class Conjunction extends Connective {

	public Conjunction(List<CqnPredicate> predicates) {
		super(CqnConnectivePredicate.Operator.AND, predicates);
	}

	public Conjunction(CqnPredicate p1, CqnPredicate p2) {
		super(CqnConnectivePredicate.Operator.AND, p1, p2);
	}

	/**
	 * A null operand counts as absent: and(p, null) yields p, and and(null, null) yields null.
	 */
	public static CqnPredicate and(CqnPredicate p1, CqnPredicate p2) {
		if (p1 == null || p2 == null) {
			return p1 != null ? p1 : p2;
		}
		return new Conjunction(p1, p2);
	}

	public static Optional<CqnPredicate> and(Optional<CqnPredicate> p1, Optional<CqnPredicate> p2) {
		// For example, empty with of(p) gives of(p), and two empties give empty, since ofNullable
		// maps the null from and() to empty.
		return Optional.ofNullable(and(p1.orElse(null), p2.orElse(null)));
	}

}

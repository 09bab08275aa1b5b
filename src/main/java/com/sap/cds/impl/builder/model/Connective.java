package com.sap.cds.impl.builder.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnToken;

/**
 * Predicates joined by AND or OR.
 */
public class Connective extends AbstractPredicate implements CqnConnectivePredicate {

	/**
	 * The symbol written between operands.
	 */
	private final Operator operator;
	/**
	 * Mutable, and open to subclasses; predicates() hands out only a read-only view of it.
	 */
	protected final List<CqnPredicate> predicates = new ArrayList<>();

	public Connective(Operator operator, Iterable<CqnPredicate> predicates) {
		this.operator = operator;
		// The elements go into a list of this object's own, so later changes to the given iterable
		// do not change this predicate.
		predicates.forEach(this.predicates::add);
	}

	public Connective(Operator operator, CqnPredicate p1, CqnPredicate p2) {
		this(operator, List.of(p1, p2));
	}

	/**
	 * @return a {@link Conjunction} or a {@link Disjunction} of the predicates
	 */
	public static Connective connective(Operator operator, Iterable<CqnPredicate> predicates) {
		List<CqnPredicate> list = new ArrayList<>();
		predicates.forEach(list::add);
		// Every operator other than AND gives a Disjunction.
		return operator == Operator.AND ? new Conjunction(list) : new Disjunction(list);
	}

	@Override
	public Operator operator() {
		return operator;
	}

	@Override
	public List<CqnPredicate> predicates() {
		// A read-only view: later changes to the list show through it.
		return Collections.unmodifiableList(predicates);
	}

	/**
	 * The operands, each in brackets where it needs them, joined by the operator.
	 */
	@Override
	public Stream<CqnToken> tokens() {
		CqnTokenListBuilder tokens = new CqnTokenListBuilder();
		for (CqnPredicate p : predicates) {
			// The operator goes only between operands, so a, b and c give a op b op c, with no
			// operator before the first.
			if (tokens.size() > 0) {
				tokens.add(operator.symbol);
			}
			tokens.add(p);
		}
		return tokens.stream();
	}

}

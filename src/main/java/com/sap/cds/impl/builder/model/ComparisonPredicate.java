/*
 * Holds a left value, a comparison operator and a right value. tokens yields them in that order,
 * and the base class serializes them. The static eq and ne factories take values only.
 */
package com.sap.cds.impl.builder.model;

import java.util.stream.Stream;

import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;

/**
 * A comparison of two values, such as {@code a = b}.
 */
public class ComparisonPredicate extends AbstractPredicate implements CqnComparisonPredicate {

	private final CqnValue left;
	private final Operator operator;
	private final CqnValue right;

	public ComparisonPredicate(CqnValue left, Operator operator, CqnValue right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	/**
	 * Operands are used as given. Unlike AbstractValue.eq, no raw object or null is converted
	 * here.
	 */
	public static ComparisonPredicate eq(CqnValue left, CqnValue right) {
		return new ComparisonPredicate(left, Operator.EQ, right);
	}

	public static ComparisonPredicate ne(CqnValue left, CqnValue right) {
		return new ComparisonPredicate(left, Operator.NE, right);
	}

	@Override
	public Operator operator() {
		return operator;
	}

	@Override
	public CqnValue left() {
		return left;
	}

	@Override
	public CqnValue right() {
		return right;
	}

	@Override
	public Stream<CqnToken> tokens() {
		CqnTokenListBuilder tokens = new CqnTokenListBuilder();
		tokens.add(left);
		// Uses the operator's symbol field. For example, EQ with a and b gives the tokens a, then
		// the symbol, then b.
		tokens.add(operator.symbol);
		tokens.add(right);
		return tokens.stream();
	}

}

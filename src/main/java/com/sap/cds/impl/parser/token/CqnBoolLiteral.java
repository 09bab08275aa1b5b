/*
 * Wraps a Boolean as a literal that also acts as a predicate. It can be combined through and, or
 * and not into new conjunction, disjunction or negation nodes, with this literal as the first
 * operand.
 */
package com.sap.cds.impl.parser.token;

import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.Disjunction;
import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.impl.builder.model.Negation;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnBooleanLiteral;
import com.sap.cds.ql.cqn.CqnPredicate;

/**
 * Implementation of a boolean type literal
 */
public class CqnBoolLiteral extends LiteralImpl<Boolean> implements CqnBooleanLiteral, Predicate {

	/**
	 * Shared constants for the two values. The constructor is public, so other instances holding
	 * the same value can still be created.
	 */
	public static final CqnBoolLiteral TRUE = new CqnBoolLiteral(true);
	public static final CqnBoolLiteral FALSE = new CqnBoolLiteral(false);

	public CqnBoolLiteral(Boolean in) {
		super(in);
	}

	@Override
	public Predicate and(CqnPredicate other) {
		return new Conjunction(this, other);
	}

	@Override
	public Predicate or(CqnPredicate other) {
		return new Disjunction(this, other);
	}

	@Override
	public Predicate or(CqnPredicate other, CqnPredicate... more) {
		// Builds the two-operand disjunction first, then appends the extra predicates through that
		// node's own or.
		return new Disjunction(this, other).or(more);
	}

	@Override
	public Predicate not() {
		return Negation.not(this);
	}

}

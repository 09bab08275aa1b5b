/*
 * Holds a left operand, an arithmetic operator and a right operand, and writes them as an xpr
 * token list. Because it is itself a value, it can be nested in further expressions and
 * comparisons.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnArithmeticExpression;
import com.sap.cds.ql.cqn.CqnValue;

/**
 * Two values joined by an arithmetic operator, written as <code>{"xpr":[left, op, right]}</code>.
 */
public class ArithmeticExpression<T> extends AbstractValue<T> implements CqnArithmeticExpression {

	private final CqnValue left;
	private final Operator operator;
	private final CqnValue right;

	public ArithmeticExpression(CqnValue left, Operator operator, CqnValue right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	@Override
	public CqnValue left() {
		return left;
	}

	@Override
	public Operator operator() {
		return operator;
	}

	@Override
	public CqnValue right() {
		return right;
	}

	@Override
	protected Jsonizer json() {
		CqnTokenListBuilder tokens = new CqnTokenListBuilder();
		tokens.add(left);
		// The operator's symbol goes between the two operands. For example, ADD on a and b gives
		// the tokens a, then the symbol, then b.
		tokens.add(operator.symbol());
		tokens.add(right);
		return Jsonizer.object("xpr", tokens.list());
	}

}

package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnValue;

/**
 * Two values joined by an arithmetic operator, written as <code>{"xpr":[left, op, right]}</code>.
 */
public class ArithmeticExpression<T> extends AbstractValue<T> {

	private final CqnValue left;
	private final String operator;
	private final CqnValue right;

	ArithmeticExpression(CqnValue left, String operator, CqnValue right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	@Override
	protected Jsonizer json() {
		CqnTokenListBuilder tokens = new CqnTokenListBuilder();
		tokens.add(left);
		tokens.add(operator);
		tokens.add(right);
		return Jsonizer.object("xpr", tokens.list());
	}

}

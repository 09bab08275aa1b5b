package com.sap.cds.impl.parser.token;

import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.ql.cqn.CqnBooleanLiteral;

/**
 * Implementation of a boolean type literal
 */
public class CqnBoolLiteral extends LiteralImpl<Boolean> implements CqnBooleanLiteral {

	/**
	 * Wraps the given Boolean as the literal value; any null check or conversion happens in
	 * LiteralImpl.
	 */
	public CqnBoolLiteral(Boolean in) {
		super(in);
	}

}

package com.sap.cds.impl.parser.token;

import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.ql.cqn.CqnStringLiteral;

/**
 * Implementation of a string type literal
 */
public class CqnStrLiteral extends LiteralImpl<String> implements CqnStringLiteral {

	/**
	 * Wraps the given String as the literal value; quoting is applied only when it is serialized.
	 */
	public CqnStrLiteral(String in) {
		super(in);
	}

}

/*
 * Holds a value of any Number subtype as a literal and passes it unchanged to the shared literal
 * base.
 */
package com.sap.cds.impl.parser.token;

import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.ql.cqn.CqnNumericLiteral;

/**
 * Implementation of a number type literal
 */
public class CqnNumLiteral<T extends Number> extends LiteralImpl<T> implements CqnNumericLiteral<T> {

	public CqnNumLiteral(T in) {
		super(in);
	}

}

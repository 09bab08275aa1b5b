/*
 * Holds a java.time Temporal value, such as a date or a time, as a literal and passes it unchanged
 * to the shared literal base.
 */
package com.sap.cds.impl.parser.token;

import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.ql.cqn.CqnTemporalLiteral;

import java.time.temporal.Temporal;

/**
 * Implementation of a temporal type literal
 */
public class CqnTempLiteral<T extends Temporal> extends LiteralImpl<T> implements CqnTemporalLiteral<T> {

	public CqnTempLiteral(T in) {
		super(in);
	}

}

/*
 * Singleton null value: getInstance always returns the same object, and its JSON is a val entry
 * holding null.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnNullValue;

/**
 * The null value, written as <code>{"val":null}</code>.
 */
public class CqnNull extends AbstractValue<Object> implements CqnNullValue {

	private static final CqnNull INSTANCE = new CqnNull();

	private CqnNull() {
	}

	public static CqnNull getInstance() {
		return INSTANCE;
	}

	@Override
	protected Jsonizer json() {
		return Jsonizer.object("val", (Object) null);
	}

}

/*
 * Holds raw text as a value token whose JSON form is that text encoded as a JSON string; one
 * shared instance holds the star.
 */
package com.sap.cds.impl.parser.token;

import com.sap.cds.impl.builder.model.AbstractValue;
import com.sap.cds.ql.cqn.CqnPlain;

public class CqnPlainImpl extends AbstractValue<Object> implements CqnPlain {

	/**
	 * Created once when the class loads, so star() returns the same instance every time.
	 */
	private static final CqnPlain STAR = plain("*");

	private final String plain;

	private CqnPlainImpl(String plain) {
		super();
		this.plain = plain;
	}

	public static CqnPlainImpl plain(String plain) {
		return new CqnPlainImpl(plain);
	}

	public static CqnPlain star() {
		return STAR;
	}

	@Override
	public String toJson() {
		return Jsonizer.json(plain);
	}

	@Override
	public String plain() {
		return plain;
	}

	@Override
	protected Jsonizer json() {
		// toJson is overridden here and does not call this hook, so the hook only throws.
		throw new UnsupportedOperationException("should not be called as toJson is overwritten");
	}

}

/*
 * Base for literal values, with factories that pick the concrete literal class from the value's
 * type. A constant flag can be set on a literal, and json writes the value under "val".
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.parser.token.CqnNumLiteral;
import com.sap.cds.impl.parser.token.CqnStrLiteral;
import com.sap.cds.impl.parser.token.CqnTempLiteral;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Literal;
import com.sap.cds.ql.cqn.CqnSyntaxException;

import java.time.temporal.Temporal;

public abstract class LiteralImpl<T> extends AbstractValue<T> implements Literal<T> {

	protected final T val;

	private boolean constant;

	protected LiteralImpl(T value) {
		this.val = value;
	}

	public static Literal<String> literal(String s) {
		return new CqnStrLiteral(s);
	}

	public static <T extends Number> Literal<T> literal(T n) {
		return new CqnNumLiteral<>(n);
	}

	public static Literal<Boolean> literal(Boolean b) {
		return new CqnBoolLiteral(b);
	}

	@SuppressWarnings("unchecked")
	public static <T> Literal<T> literal(T val) {
		// Dispatch checks String, Number, Boolean, then Temporal. An Integer becomes a
		// CqnNumLiteral, any other type throws CqnSyntaxException, and null reaches val.getClass()
		// and throws NullPointerException.
		if (val instanceof String) {
			return (Literal<T>) new CqnStrLiteral((String) val);
		} else if (val instanceof Number) {
			return (Literal<T>) new CqnNumLiteral<>((Number) val);
		} else if (val instanceof Boolean) {
			return (Literal<T>) new CqnBoolLiteral((Boolean) val);
		} else if (val instanceof Temporal) {
			return (Literal<T>) new CqnTempLiteral<>((Temporal) val);
		}
		throw new CqnSyntaxException("unexpected literal type: " + val.getClass());
	}

	public T value() {
		return val;
	}

	/**
	 * Marks the literal to be written into the SQL text instead of being bound as a parameter.
	 */
	public LiteralImpl<T> constant() {
		// This sets the flag on the instance itself and returns it, so every holder of this
		// literal sees the change.
		constant = true;
		return this;
	}

	@Override
	public boolean isConstant() {
		return constant;
	}

	@Override
	protected Jsonizer json() {
		return Jsonizer.object("val", val);
	}

}

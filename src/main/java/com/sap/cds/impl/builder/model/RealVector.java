package com.sap.cds.impl.builder.model;

import java.util.Arrays;

import com.sap.cds.CdsVector;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnVector;

/**
 * A vector of floats, given as an array or in its text form "[1.0,2.0]"; as a value of a
 * statement it is bound as a parameter.
 */
public final class RealVector extends AbstractValue<CdsVector> implements CqnVector, CdsVector {

	/**
	 * Kept as given, and floats() returns this same array, so writes to it change the vector.
	 */
	private final float[] floats;

	private RealVector(float[] floats) {
		this.floats = floats;
	}

	public static RealVector vector(float[] floats) {
		return new RealVector(floats);
	}

	public static RealVector vector(String text) {
		// Example: " [1.0, 2.5] " is trimmed, loses its brackets to "1.0, 2.5" and splits into
		// "1.0" and " 2.5"; each part is trimmed again before parsing.
		String[] parts = text.trim().replaceAll("^\\[|\\]$", "").split(",");
		// Blank text and "[]" both give an empty vector; "[]" leaves one blank part. A part that
		// is not a number throws NumberFormatException.
		float[] floats = new float[text.isBlank() || parts[0].isBlank() ? 0 : parts.length];
		for (int i = 0; i < floats.length; i++) {
			floats[i] = Float.parseFloat(parts[i].trim());
		}
		return new RealVector(floats);
	}

	@Override
	public Object value() {
		// The value is the vector itself.
		return this;
	}

	@Override
	protected Jsonizer json() {
		return Jsonizer.object("val", toString());
	}

	@Override
	public float[] floats() {
		return floats;
	}

	@Override
	public String toString() {
		// Arrays.toString gives "[1.0, 2.5]"; dropping the blanks gives "[1.0,2.5]", the text form
		// vector(String) reads back.
		return Arrays.toString(floats).replace(" ", "");
	}

}

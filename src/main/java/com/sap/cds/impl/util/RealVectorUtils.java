/*
 * Converts between float arrays and bytes in little-endian order, four bytes per float, with null
 * passed through in both directions; GenericBinder uses it to store vectors as bytes and read them
 * back.
 */
package com.sap.cds.impl.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Converts vectors between float arrays and their binary form: 4 bytes per float, little endian.
 */
public final class RealVectorUtils {

	private RealVectorUtils() {
	}

	public static float[] toFloatArray(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		// A length that is not a multiple of four drops the trailing bytes: 10 bytes give 2
		// floats.
		float[] floats = new float[bytes.length / Float.BYTES];
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(floats);
		return floats;
	}

	public static byte[] toByteArray(float[] floats) {
		if (floats == null) {
			return null;
		}
		ByteBuffer buffer = ByteBuffer.allocate(floats.length * Float.BYTES).order(ByteOrder.LITTLE_ENDIAN);
		buffer.asFloatBuffer().put(floats);
		return buffer.array();
	}

}

/*
 * Converts float vectors between Java float arrays or bracketed comma-separated strings and a
 * little-endian binary layout. Both encoders write through the shared little-endian wrapper, and
 * the decoder reads through it as well. Null input gives null.
 */
package com.sap.cds.jdbc.hana;

import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;
import com.sap.cds.CdsDataStoreException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// Binary vector format: 4-byte little-endian element count followed by the float values
class HanaVectorUtils {

	static byte[] toByteArray(float[] vector) {
		if (vector != null) {
			// The header takes 4 bytes and each float takes 4 more, so 3 floats need 16 bytes.
			final byte[] byteArray = new byte[4 + vector.length * 4];

			final ByteBuffer buffer = byteBuffer(byteArray);
			buffer.putInt(vector.length);
			// The float view starts at the buffer's current position, 4, and keeps its
			// little-endian order, so the values follow the count.
			buffer.asFloatBuffer().put(vector);

			return byteArray;
		}

		return null;
	}

	static byte[] toByteArray(String vectorString) {
		if (!Strings.isNullOrEmpty(vectorString)) {
			// For example, "[1.5,2]" becomes the tokens "1.5" and "2". For "[]", the single token
			// is empty and Float.parseFloat throws.
			final String[] vector = CharMatcher.anyOf("[]").trimFrom(vectorString).split(",");

			final byte[] byteArray = new byte[4 + vector.length * 4];

			final ByteBuffer buffer = byteBuffer(byteArray);
			buffer.putInt(vector.length);

			for (String flt : vector) {
				buffer.putFloat(Float.parseFloat(flt));
			}

			return byteArray;
		}

		return null;
	}

	static float[] toFloatArray(byte[] vector) {
		if (vector != null) {
			if (vector.length < 4) {
				throw new CdsDataStoreException("Unsupported binary format for cds.Vector");
			}

			// The stored count is not read. The length comes from the array size, and a partial
			// trailing float is dropped, so 14 bytes give 2 floats.
			final float[] floats = new float[(vector.length - 4)/4];
			byteBuffer(vector).position(4).asFloatBuffer().get(floats);

			return floats;
		}

		return null;
	}

	private static ByteBuffer byteBuffer(byte[] vector) {
		return ByteBuffer.wrap(vector).order(ByteOrder.LITTLE_ENDIAN);
	}
}

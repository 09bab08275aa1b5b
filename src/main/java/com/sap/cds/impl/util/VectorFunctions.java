/*
 * Computes the cosine similarity and Euclidean distance of two float vectors, returning null if
 * either vector is null and throwing IllegalArgumentException from check when their lengths
 * differ; l2Normalize rescales one vector in place.
 */
package com.sap.cds.impl.util;

/**
 * Distances and similarities of vectors; null when a vector is missing.
 */
public final class VectorFunctions {

	private VectorFunctions() {
	}

	public static Double cosineSimilarity(float[] a, float[] b) {
		if (a == null || b == null) {
			return null;
		}
		check(a, b);
		double dot = 0;
		double normA = 0;
		double normB = 0;
		for (int i = 0; i < a.length; i++) {
			// Each product is computed in float and only then added to the double sums.
			dot += a[i] * b[i];
			normA += a[i] * a[i];
			normB += b[i] * b[i];
		}
		// A zero vector makes both dot and the denominator 0, so the result is NaN.
		return dot / (Math.sqrt(normA) * Math.sqrt(normB));
	}

	public static Double l2Distance(float[] a, float[] b) {
		if (a == null || b == null) {
			return null;
		}
		check(a, b);
		double sum = 0;
		for (int i = 0; i < a.length; i++) {
			double d = a[i] - b[i];
			sum += d * d;
		}
		return Math.sqrt(sum);
	}

	/**
	 * Scales the vector, in place, to length 1.
	 */
	public static void l2Normalize(float[] v) {
		double sum = 0;
		for (float f : v) {
			sum += f * f;
		}
		double norm = Math.sqrt(sum);
		// A zero vector is left as it is instead of being divided by zero.
		if (norm > 0) {
			for (int i = 0; i < v.length; i++) {
				v[i] = (float) (v[i] / norm);
			}
		}
	}

	private static void check(float[] a, float[] b) {
		if (a.length != b.length) {
			throw new IllegalArgumentException("Vectors of different dimensions: " + a.length + " and " + b.length);
		}
	}

}

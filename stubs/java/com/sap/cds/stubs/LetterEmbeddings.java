package com.sap.cds.stubs;

import com.sap.cds.impl.util.EmbeddingServiceRegistry;

/**
 * Stand-in for a host's embedding service, which the library finds through the service loader: it
 * embeds a text as the counts of its letters a, b and c, for the model version "letters.1".
 */
public class LetterEmbeddings implements EmbeddingServiceRegistry.EmbeddingService {

	@Override
	public boolean supports(String modelVersion) {
		return "letters.1".equals(modelVersion);
	}

	@Override
	public float[] embed(String text, String task) {
		float[] counts = new float[3];
		text.chars().filter(c -> c >= 'a' && c <= 'c').forEach(c -> counts[c - 'a']++);
		return counts;
	}
}

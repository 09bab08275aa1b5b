package com.sap.cds.impl.util;

import java.util.List;

import com.sap.cds.Cds4jServiceLoader;
import com.sap.cds.CdsException;

/**
 * The services that compute embeddings of texts, found through the service loader; the vector
 * embedding function is offered only if there is one.
 */
public final class EmbeddingServiceRegistry {

	private EmbeddingServiceRegistry() {
	}

	public static boolean isActive() {
		// Calling this loads the services on the first call.
		return !Holder.SERVICES.isEmpty();
	}

	/**
	 * @param modelVersion the model and version of the embedding, such as SAP_NEB.20240715
	 * @return the service that computes embeddings of that model
	 */
	public static EmbeddingService get(String modelVersion) {
		// If several services support a model, the first in loader order is used. If none does, a
		// CdsException is thrown.
		return Holder.SERVICES.stream().filter(s -> s.supports(modelVersion)).findFirst()
				.orElseThrow(() -> new CdsException("No embedding service for model " + modelVersion));
	}

	/**
	 * Computes the embedding of a text.
	 */
	public interface EmbeddingService {

		boolean supports(String modelVersion);

		/**
		 * @param task what the embedding is for, such as DOCUMENT or QUERY
		 */
		float[] embed(String text, String task);

	}

	/**
	 * The services are loaded on first use of SERVICES. Class initialization makes the loading
	 * happen once, even when several threads call at once.
	 */
	private static final class Holder {

		private static final List<EmbeddingService> SERVICES = Cds4jServiceLoader.loadAll(EmbeddingService.class);

	}

}

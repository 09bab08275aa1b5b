package com.sap.cds.jdbc.h2.functions;

import com.sap.cds.impl.util.EmbeddingServiceRegistry;
import com.sap.cds.impl.util.RealVectorUtils;

import java.util.stream.Stream;

public class H2VectorEmbeddingFunctions {

  private H2VectorEmbeddingFunctions() {}

  /**
   * Provides SQL alias definitions for vector embedding functions.
   *
   * <p>Maps the SQL function vector_embedding to the Java {@link
   * H2VectorEmbeddingFunctions#vectorEmbedding(String, String, String)} methods. No aliases are
   * provided if no embedding service is active.
   *
   * @return a stream of SQL alias strings for embedding functions
   */
  public static Stream<String> aliases() {
    // No alias is registered without an active embedding service, so vector_embedding is then
    // unknown to H2.
    if (!EmbeddingServiceRegistry.isActive()) {
      return Stream.empty();
    }

    // H2 CREATE ALIAS body: binds the SQL name to the overloaded static methods; H2 picks the
    // overload by argument count.
    return Stream.of(
        "vector_embedding FOR \""
            + H2VectorEmbeddingFunctions.class.getName()
            + ".vectorEmbedding\";");
  }

  /**
   * Calculates the embedding vector for a given string using the embedding service registered for
   * the given model and returns it as binary data.
   *
   * @param text the input string to generate the embedding for
   * @param textType type of the input string (e.g., 'query' or 'document')
   * @param modelAndVersion model name and version used for embedding generation
   * @return the embedding vector as binary data
   */
  public static byte[] vectorEmbedding(String text, String textType, String modelAndVersion) {
    // Three-argument form; remoteSource and options default to null.
    return vectorEmbedding(text, textType, modelAndVersion, null, null);
  }

  /**
   * Calculates the embedding vector for a given string using the embedding service registered for
   * the given model and returns it as binary data.
   *
   * @param text the input string to generate the embedding for
   * @param textType type of the input string (e.g., 'query' or 'document')
   * @param modelAndVersion model name and version used for embedding generation
   * @param remoteSource name of the remote source, not used
   * @return the embedding vector as binary data
   */
  public static byte[] vectorEmbedding(
      String text, String textType, String modelAndVersion, String remoteSource) {
    // Four-argument form; remoteSource is accepted only for call compatibility.
    return vectorEmbedding(text, textType, modelAndVersion, remoteSource, null);
  }

  /**
   * Calculates the embedding vector for a given string using the embedding service registered for
   * the given model and returns it as binary data.
   *
   * @param text the input string to generate the embedding for
   * @param textType type of the input string (e.g., 'query' or 'document')
   * @param modelAndVersion model name and version used for embedding generation
   * @param remoteSource name of the remote source, not used
   * @param options additional options, not used
   * @return the embedding vector as binary data
   */
  public static byte[] vectorEmbedding(
      String text, String textType, String modelAndVersion, String remoteSource, String options) {
    // Looks up the service by modelAndVersion and serializes the float vector to bytes for storage
    // in a binary column.
    return RealVectorUtils.toByteArray(
        EmbeddingServiceRegistry.get(modelAndVersion).embed(text, textType));
  }
}

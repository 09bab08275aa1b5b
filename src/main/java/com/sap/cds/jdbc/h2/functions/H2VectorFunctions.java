package com.sap.cds.jdbc.h2.functions;

import com.sap.cds.impl.util.RealVectorUtils;
import com.sap.cds.impl.util.VectorFunctions;

import java.util.stream.Stream;

public class H2VectorFunctions {

  private H2VectorFunctions() {}

  /**
   * Provides SQL alias definitions for vector functions used in similarity search.
   *
   * <p>This method returns H2 SQL alias strings that map SQL functions to Java methods in {@link
   * H2VectorFunctions} for calculating vector similarity (e.g., cosine similarity, L2 distance).
   *
   * <p>Each alias follows the H2 syntax: <code>
   * ALIAS_NAME FOR "java.class.and.method"
   * </code>
   *
   * @return a stream of alias definition statements
   */
  public static Stream<String> aliases() {
    // Each entry binds an H2 SQL function name to a static method of this class; vectors travel as
    // byte arrays.
    return Stream.of(
        "cosine_similarity FOR \"" + H2VectorFunctions.class.getName() + ".cosineSimilarity\";",
        "l2distance FOR \"" + H2VectorFunctions.class.getName() + ".l2Distance\";",
        "l2normalize FOR \"" + H2VectorFunctions.class.getName() + ".l2Normalize\";");
  }

  /**
   * Both byte arrays are decoded to float arrays before comparison.
   */
  public static Double cosineSimilarity(byte[] a, byte[] b) {
    return VectorFunctions.cosineSimilarity(
        RealVectorUtils.toFloatArray(a), RealVectorUtils.toFloatArray(b));
  }

  public static Double l2Distance(byte[] a, byte[] b) {
    return VectorFunctions.l2Distance(
        RealVectorUtils.toFloatArray(a), RealVectorUtils.toFloatArray(b));
  }

  /**
   * Normalizes a decoded copy in place, then re-encodes it, so the caller's bytes are unchanged.
   */
  public static byte[] l2Normalize(byte[] v) {
    float[] vector = RealVectorUtils.toFloatArray(v);
    VectorFunctions.l2Normalize(vector);
    return RealVectorUtils.toByteArray(vector);
  }
}

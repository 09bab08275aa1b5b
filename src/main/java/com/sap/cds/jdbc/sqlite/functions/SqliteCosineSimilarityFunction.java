/*
 * Defines cosine_similarity with two BLOB arguments. Each argument is decoded into a float array,
 * and the similarity is returned as a double, or as NULL when the vector helper gives null. One
 * shared instance serves every connection.
 */
package com.sap.cds.jdbc.sqlite.functions;

import com.sap.cds.impl.util.RealVectorUtils;
import com.sap.cds.impl.util.VectorFunctions;

import java.sql.SQLException;

import org.sqlite.Function;
import org.sqlite.SQLiteConnection;

/**
 * Implements {@code cosine_similarity(embedding_a BLOB, embedding_b BLOB)}
 */
public class SqliteCosineSimilarityFunction extends Function
{
    private static final SqliteCosineSimilarityFunction INSTANCE = new SqliteCosineSimilarityFunction();

    public static void register(SQLiteConnection sqliteConn) throws SQLException {
        // It is marked deterministic because the result depends only on the two arguments.
        Function.create(sqliteConn, "cosine_similarity", INSTANCE, 2, Function.FLAG_DETERMINISTIC);
    }

    @Override
    protected void xFunc() throws SQLException {
        final byte[] a = value_blob(0);
        final byte[] b = value_blob(1);
        
        final Double result = VectorFunctions.cosineSimilarity(RealVectorUtils.toFloatArray(a), RealVectorUtils.toFloatArray(b));

        if (result == null) {
            result();
        } else {
            result(result);
        }
    }
}

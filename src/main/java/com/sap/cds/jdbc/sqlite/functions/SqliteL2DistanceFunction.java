/*
 * Defines l2distance with two BLOB arguments. Both are decoded to float arrays, and the distance
 * from the vector helper is returned as a double, or as NULL when it is null.
 */
package com.sap.cds.jdbc.sqlite.functions;

import com.sap.cds.impl.util.RealVectorUtils;
import com.sap.cds.impl.util.VectorFunctions;

import java.sql.SQLException;

import org.sqlite.Function;
import org.sqlite.SQLiteConnection;

/**
 * Implements {@code l2distance(embedding_a BLOB, embedding_b BLOB)}
 */
public class SqliteL2DistanceFunction extends Function
{
    private static final SqliteL2DistanceFunction INSTANCE = new SqliteL2DistanceFunction();

    public static void register(SQLiteConnection sqliteConn) throws SQLException {
        // One shared instance is registered on each connection as a deterministic function of
        // exactly two arguments.
        Function.create(sqliteConn, "l2distance", INSTANCE, 2, Function.FLAG_DETERMINISTIC);
    }

    @Override
    protected void xFunc() throws SQLException {
        final byte[] a = value_blob(0);
        final byte[] b = value_blob(1);
        
        final Double result = VectorFunctions.l2Distance(RealVectorUtils.toFloatArray(a), RealVectorUtils.toFloatArray(b));

        if (result == null) {
            result();
        } else {
            result(result);
        }
    }
}

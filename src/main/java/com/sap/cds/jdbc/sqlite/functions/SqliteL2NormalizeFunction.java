/*
 * Defines l2normalize on one BLOB argument and returns the normalized vector as a BLOB.
 */
package com.sap.cds.jdbc.sqlite.functions;

import com.sap.cds.impl.util.RealVectorUtils;
import com.sap.cds.impl.util.VectorFunctions;

import java.sql.SQLException;

import org.sqlite.Function;
import org.sqlite.SQLiteConnection;

/**
 * Implements {@code l2normalize(embedding BLOB)}
 */
public class SqliteL2NormalizeFunction extends Function
{
    private static final SqliteL2NormalizeFunction INSTANCE = new SqliteL2NormalizeFunction();

    public static void register(SQLiteConnection sqliteConn) throws SQLException {
        Function.create(sqliteConn, "l2normalize", INSTANCE, 1, Function.FLAG_DETERMINISTIC);
    }

    @Override
    protected void xFunc() throws SQLException {
        final byte[] v = value_blob(0);

        // A NULL argument gives NULL. Otherwise the decoded float array is normalized in place by
        // the helper and then encoded back to bytes.
        if(v == null) {
            result();
        }
        else {
            final float[] vector = RealVectorUtils.toFloatArray(v);
            VectorFunctions.l2Normalize(vector);
            result(RealVectorUtils.toByteArray(vector));
        }
    }
}

/*
 * Binds and reads PostgreSQL-specific parameter types on top of the generic binder. JSON values
 * are sent as Types.OTHER, and real vectors go through the optional pgvector library. Because
 * pgvector may not be on the classpath, every use of it is reflective. A static check records
 * whether the class is present, and the nested PgVector holder looks up its constructors and
 * methods only in that case. registerPgVectorType registers the vector type on a connection, and
 * the session initializer calls it each time it sets session variables.
 */
package com.sap.cds.jdbc.postgresql;

import com.sap.cds.CdsDataStoreException;
import com.sap.cds.CdsVector;
import com.sap.cds.impl.builder.model.RealVector;
import com.sap.cds.jdbc.generic.GenericBinder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.TimeZone;

class PostgreSqlBinder extends GenericBinder {
	
    /**
     * The class is named as a string so the code compiles and loads without pgvector.
     */
    private static final String PGVECTOR_CLASS = "com.pgvector.PGvector";
    private static final boolean PGVECTOR_AVAILABLE;

    static {
        boolean available;
        try {
            // initialize=false loads the class without running its static initializers, because
            // only its presence matters here.
            Class.forName(PGVECTOR_CLASS, false, PostgreSqlBinder.class.getClassLoader());
            available = true;
        } catch (ClassNotFoundException ignored) {
            available = false;
        }
        PGVECTOR_AVAILABLE = available;
    }
	
	PostgreSqlBinder(TimeZone timeZone) {
		super(6, timeZone);
	}

    public static void registerPgVectorType(Connection connection) {
        // Without pgvector this does nothing, so connections still work for non-vector data.
        if (PGVECTOR_AVAILABLE) {
            PgVector.register(connection);
        }
    }
	
	@Override
	protected void setJson(PreparedStatement pstmt, int i, Object value) throws SQLException {
		// The explicit null case is required because a pattern switch throws NullPointerException
		// on a null selector otherwise.
		switch (value) {
			case null -> pstmt.setNull(i, Types.OTHER);
			case String str -> pstmt.setObject(i, str, Types.OTHER);
			// Byte arrays are turned into a String so both inputs reach the driver in the same
			// textual form.
			case byte[] bytes -> pstmt.setObject(i, new String(bytes), Types.OTHER);
            default -> throw new CdsDataStoreException("Unsupported data format for PostgreSQL JSONB column: " + value.getClass());
        };
	}
	
	@Override
	protected void setRealVector(PreparedStatement pstmt, int i, Object vector) throws SQLException {
		PgVector.set(pstmt, i, vector);
	}
	
	@Override
	protected CdsVector getRealVector(ResultSet result, int i) throws SQLException {
		return PgVector.get(result, i);
	}

	/**
	 * The static initializer of this holder runs on the first call to any of its methods. When
	 * pgvector is absent the four fields stay null, and set then reports the missing library
	 * through its null-constructor check.
	 */
	private static final class PgVector {
        static Constructor<?> FROM_FLOAT_ARRAY;
        static Constructor<?> FROM_STRING;
        static Method TO_FLOATS;
        static Method ADD_VECTOR_TYPE;

        static {
            if (PGVECTOR_AVAILABLE) {
                try {
                    Class<?> c = Class.forName(PGVECTOR_CLASS);
                    FROM_FLOAT_ARRAY = c.getDeclaredConstructor(float[].class);
                    FROM_STRING = c.getDeclaredConstructor(String.class);
                    // toArray is an instance method, so get invokes it on the vector read from the
                    // row.
                    TO_FLOATS = c.getMethod("toArray"); // instance method
                    ADD_VECTOR_TYPE = c.getMethod("addVectorType", Connection.class);
                } catch (ReflectiveOperationException e) {
                    throw new CdsDataStoreException("Failed to init PGvector.", e);
                }
            }
        }

        static void register(Connection connection) {
            try {
                // addVectorType is static, which is why the receiver is null.
                ADD_VECTOR_TYPE.invoke(null, connection);
            } catch (Exception e) {
                throw new CdsDataStoreException("Failed to register PGvector type on connection.", e);
            }
        }

        static void set(PreparedStatement pstmt, int i, Object vector) throws SQLException {
            if (vector == null) {
                pstmt.setNull(i, Types.OTHER);
                return;
            }
            // A RealVector is unwrapped to its float[] so it goes through the float-array
            // constructor.
            if (vector instanceof RealVector v) {
                vector = v.floats();
            }

            Constructor<?> pgvConstructor = null;
            if (vector instanceof float[]) {
                pgvConstructor = FROM_FLOAT_ARRAY;
            } else if (vector instanceof String) {
                pgvConstructor = FROM_STRING;
            }

            // This is reached for any other value type, and also for float[] or String when
            // pgvector is missing, since both constructors are then null.
            if (pgvConstructor == null) {
                throw new CdsDataStoreException("Failed to store vector. Make sure pgvector is on the classpath "
                    + "and vector format is either float[] or String.");
            }

            try {
                pstmt.setObject(i, pgvConstructor.newInstance(vector));
            } catch (Exception e) {
                throw new CdsDataStoreException("Failed to set PGvector value.", e);
            }
        }

        static CdsVector get(ResultSet result, int i) throws SQLException {
            Object vector = result.getObject(i);
            if (vector == null) return null;

            // The name is compared as a string, so a PGvector instance is recognised without
            // referencing the class. Any other object, such as the driver's text form, falls
            // through to parsing its toString.
            if ("com.pgvector.PGvector".equals(vector.getClass().getCanonicalName())) {
                try {
                    float[] floats = (float[]) TO_FLOATS.invoke(vector);
                    return RealVector.vector(floats);
                } catch (Exception e) {
                    throw new CdsDataStoreException("Failed to read PGvector value.", e);
                }
            }

            // Fallback: textual representation
            return RealVector.vector(vector.toString());
        }
    }
}

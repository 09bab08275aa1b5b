/*
 * Defines the SQL function vector_embedding on a connection. It embeds text through the embedding
 * service registered for a model version and returns the vector as a BLOB. Overloads with three,
 * four and five arguments are registered, each as its own instance, and all of them compute from
 * the first three arguments only.
 */
package com.sap.cds.jdbc.sqlite.functions;

import com.sap.cds.impl.util.EmbeddingServiceRegistry;
import com.sap.cds.impl.util.RealVectorUtils;

import java.sql.SQLException;

import org.sqlite.Function;
import org.sqlite.SQLiteConnection;

/**
 * SQLite function {@code vector_embedding} with three, four or five arguments;
 * the first three are read as text, task and model version.
 */
public class SQLiteVectorEmbeddingFunction extends Function {

	private final boolean remoteSource;
	private final boolean options;

	private SQLiteVectorEmbeddingFunction(boolean remoteSource, boolean options) {
		this.remoteSource = remoteSource;
		this.options = options;
	}

	public static void register(SQLiteConnection sqliteConn) throws SQLException {
		// When the registry is not active, no overload is created, so SQL calling vector_embedding
		// on that connection finds no such function.
		if (EmbeddingServiceRegistry.isActive()) {
			Function.create(sqliteConn, "vector_embedding",
					new SQLiteVectorEmbeddingFunction(false, false), 3, Function.FLAG_DETERMINISTIC);
			
			Function.create(sqliteConn, "vector_embedding",
					new SQLiteVectorEmbeddingFunction(true, false), 4, Function.FLAG_DETERMINISTIC);
			
			Function.create(sqliteConn, "vector_embedding",
					new SQLiteVectorEmbeddingFunction(true, true), 5, Function.FLAG_DETERMINISTIC);
		}
	}

	@Override
	protected void xFunc() throws SQLException {
		final String text = value_text(0);
		final String task = value_text(1);
		final String modelVersion = value_text(2);
		final byte[] embedding = RealVectorUtils
				.toByteArray(EmbeddingServiceRegistry.get(modelVersion).embed(text, task));
		// A null byte array is returned as SQL NULL instead of an empty BLOB.
		if (embedding == null) {
			result();
		} else {
			result(embedding);
		}
	}

}

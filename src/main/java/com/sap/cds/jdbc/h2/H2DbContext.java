/*
 * Adapts the generic context to H2 with its own statement resolver, exception analyzer and SQL
 * mapping. Its session setup first registers the vector and embedding functions as H2 aliases on
 * the connection, then lets H2ConnectionInitializer set the session variables.
 */
package com.sap.cds.jdbc.h2;

import java.sql.Statement;
import java.util.function.Function;
import java.util.stream.Stream;

import com.sap.cds.DataStoreConfiguration;
import com.sap.cds.jdbc.generic.GenericDbContext;
import com.sap.cds.jdbc.h2.functions.H2VectorEmbeddingFunctions;
import com.sap.cds.jdbc.h2.functions.H2VectorFunctions;
import com.sap.cds.jdbc.spi.ExceptionAnalyzer;
import com.sap.cds.jdbc.spi.SessionVariableSetter;
import com.sap.cds.jdbc.spi.SqlMapping;
import com.sap.cds.jdbc.spi.StatementResolver;
import com.sap.cds.reflect.CdsStructuredType;

public final class H2DbContext extends GenericDbContext {

	public H2DbContext(DataStoreConfiguration dataStoreConfiguration) {
		super(dataStoreConfiguration);
	}

	@Override
	public StatementResolver getStatementResolver() {
		return new H2StatementResolver();
	}

	@Override
	public ExceptionAnalyzer getExceptionAnalyzer() {
		return new H2ExceptionAnalyzer();
	}

	@Override
	public SqlMapping getSqlMapping(CdsStructuredType rowType) {
		return new H2SqlMapping(rowType, Function.identity());
	}

	/**
	 * Creates the aliases of the vector functions in the database, then sets the session variables.
	 */
	@Override
	public SessionVariableSetter getSessionVariableSetter() {
		return (conn, variables) -> {
			try (Statement stmt = conn.createStatement()) {
				// Casting the iterator to Iterable lets a plain loop run over the concatenated
				// stream, so SQLException can propagate, which a forEach lambda would not allow.
				for (String alias : (Iterable<String>) Stream
						.concat(H2VectorFunctions.aliases(), H2VectorEmbeddingFunctions.aliases())::iterator) {
					// IF NOT EXISTS lets this run on every connection setup without failing on
					// aliases already defined.
					stmt.execute("CREATE ALIAS IF NOT EXISTS " + alias);
				}
			}
			// This runs after try-with-resources has closed the statement.
			new H2ConnectionInitializer().set(conn, variables);
		};
	}

}

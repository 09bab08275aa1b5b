package com.sap.cds.jdbc.sqlite;

import com.sap.cds.impl.sql.SQLHelper;
import com.sap.cds.jdbc.generic.GenericScalarValueResolver;
import com.sap.cds.ql.cqn.CqnTemporalLiteral;

import java.time.temporal.Temporal;

/**
 * Resolver for scalar values to be used in SQL statements for SQLite.
 */
public class SqliteScalarValueResolver extends GenericScalarValueResolver {

	public SqliteScalarValueResolver() {
		super(new SqlitePredicateMapper());
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see SQLHelper#literal(String)
	 */
	@Override
	public String literal(CqnTemporalLiteral<?> l) {
		// A missing literal renders the SQL keyword NULL rather than failing.
		if (l == null)
			return "NULL";

		// Temporals become quoted ISO text, matching how SqliteBinder stores them, so comparisons
		// work on equal strings.
		return SQLHelper.literal(((Temporal) l.value()).toString());
	}
	
}

/*
 * Adapts SQL generation to SQLite. Any locale turns into a case-insensitive NOCASE collation, and
 * upserts become INSERT with an ON CONFLICT clause. Lock clauses are left out, and selects are
 * rewritten by the recursive CTE hierarchy resolver.
 */
package com.sap.cds.jdbc.sqlite;

import com.sap.cds.impl.sql.SQLHelper;
import com.sap.cds.jdbc.generic.GenericStatementResolver;
import com.sap.cds.jdbc.generic.hierarchies.RecursiveCteHierarchyResolver;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnLock;
import com.sap.cds.reflect.CdsModel;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Resolver for SQL statements for SQLite.
 */
public class SqliteStatementResolver extends GenericStatementResolver {

	private static final Optional<String> EMPTY = Optional.empty();

	@Override
	public Optional<String> collate(Locale locale) {
		// The collation does not depend on which locale is given; only null means no collation.
		if (locale != null)
			return Optional.of("COLLATE NOCASE");
		else
			return EMPTY;
	}

	@Override
	public String upsert(String table, Stream<String> keyColumns, Stream<String> upsertColumns,
			Stream<String> upsertValues) {
		// The columns are collected into a list because they are streamed twice. Keys are
		// collected into a set for the membership test below.
		final List<String> col = upsertColumns.toList();
		final Set<String> keys = keyColumns.collect(Collectors.toSet());

		final String columns = SQLHelper.commaSeparated(col.stream());
		final String insertValues = SQLHelper.commaSeparated(upsertValues);
		final String conflictTarget = SQLHelper.commaSeparated(keys.stream());
		final StringJoiner sql = new StringJoiner(" ");
		sql.add("INSERT INTO").add(table).add(columns).add("VALUES").add(insertValues).add("ON CONFLICT")
				.add(conflictTarget);

		final List<String> nonKeyColumns = col.stream().filter(c -> !keys.contains(c)).toList();
		// If every column is a key, there is nothing to update, so a conflicting row is left as it
		// is. Otherwise, with columns ID and NAME and key ID, only NAME is set, to EXCLUDED.NAME,
		// which is the value the failed insert would have written.
		if (nonKeyColumns.isEmpty()) {
			sql.add("DO NOTHING");
		} else {
			final String updateColumns = SQLHelper.commaSeparated(nonKeyColumns.stream());
			final String updateValues = SQLHelper
					.commaSeparated(nonKeyColumns.stream().map(c -> "EXCLUDED." + c));
			sql.add("DO UPDATE SET").add(updateColumns).add("=").add(updateValues);
		}

		return sql.toString();
	}

	@Override
	public Stream<String> lockClause(CqnLock lock) {
		return Stream.empty();
	}

	@Override
	public Select<?> applyTransformations(CdsModel model, Select<?> select) {
		// The transformations must be applied before get returns the rewritten select.
		final RecursiveCteHierarchyResolver resolver = new RecursiveCteHierarchyResolver(model, select);
		resolver.applyTransformations();
		return resolver.get();
	}

}

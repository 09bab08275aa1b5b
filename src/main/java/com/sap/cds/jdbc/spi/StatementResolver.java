package com.sap.cds.jdbc.spi;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnLock;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.reflect.CdsModel;

/**
 * The parts of SQL statements that differ between databases.
 */
public interface StatementResolver {

	/**
	 * @return the collation clause for comparing strings in the given locale
	 */
	default Optional<String> collate(Locale locale) {
		return Optional.empty();
	}

	/**
	 * A sort uses the locale's collation unless overridden per sort specification.
	 */
	default Optional<String> collate(CqnSortSpecification sortSpec, Locale locale) {
		return collate(locale);
	}

	/**
	 * Only when this is true does statementWideCollation apply to the whole statement.
	 */
	default boolean supportsStatementWideCollation() {
		return false;
	}

	default Optional<String> statementWideCollation(CqnSelect select, Locale locale) {
		return Optional.empty();
	}

	/**
	 * @return an INSERT that updates the row if one with the same keys exists
	 */
	default String upsert(String table, Stream<String> keyColumns, Stream<String> upsertColumns,
			Stream<String> upsertValues) {
		// Each stream is consumed once. Example: table T, keys (ID), columns (ID, NAME), values
		// (?, ?) give MERGE INTO T (ID, NAME) KEY (ID) VALUES (?, ?).
		return Stream.of("MERGE INTO", table, parenthesized(upsertColumns), "KEY", parenthesized(keyColumns),
				"VALUES", parenthesized(upsertValues)).collect(Collectors.joining(" "));
	}

	private static String parenthesized(Stream<String> items) {
		return items.collect(Collectors.joining(", ", "(", ")"));
	}

	default Stream<String> lockClause(CqnLock lock) {
		// The mode always comes first. A timeout adds a clause only where timeoutClause gives one,
		// so by default the timeout is dropped.
		return Stream.concat(Stream.of(lockMode(lock.mode())), lock.timeout().flatMap(this::timeoutClause).stream());
	}

	default String lockMode(CqnLock.Mode mode) {
		// Every mode maps to FOR UPDATE unless overridden.
		return "FOR UPDATE";
	}

	default Optional<String> timeoutClause(int timeoutSeconds) {
		return Optional.empty();
	}

	default Optional<String> hints(Map<String, Object> hints) {
		return Optional.empty();
	}

	/**
	 * @return the FROM clause of a query that reads no table
	 */
	default Stream<String> fromPseudoTable() {
		// Empty by default, so a query without a table gets no FROM clause.
		return Stream.empty();
	}

	default CqnSelect preOptimize(CqnSelect select) {
		return select;
	}

	default Select<?> applyTransformations(CdsModel model, Select<?> select) {
		return select;
	}

	default String deleteAll(String tableName) {
		// The table name is inserted as given, so it must already be delimited where needed.
		return "DELETE FROM " + tableName;
	}

}

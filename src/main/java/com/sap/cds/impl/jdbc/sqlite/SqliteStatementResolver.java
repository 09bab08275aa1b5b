/*
 * Supplies SQLite-specific statement fragments. Lock timeouts add no SQL, and case-insensitive
 * matching is expressed as COLLATE NOCASE.
 */
package com.sap.cds.impl.jdbc.sqlite;

import com.sap.cds.impl.qat.StatementResolver;
import com.sap.cds.ql.cqn.CqnLock;
import com.sap.cds.ql.cqn.CqnStatement;

import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

public class SqliteStatementResolver implements StatementResolver {

	@Override
	public Stream<String> timeout(Optional<CqnLock> lock) {
		// Returns no tokens, so a lock's timeout is never rendered into the SQL.
		return Stream.empty();
	}

	@Override
	public Optional<String> collateClause(Locale locale) {
		// Any non-null locale gives the same clause; the locale's value itself is ignored.
		if (locale != null) {
			return Optional.of("COLLATE NOCASE");
		}
		return Optional.empty();
	}

	@Override
	public Optional<String> collateClause(CqnStatement statement, Locale locale) {
		// case-insensitive matching for deletes and updates with a where clause
		if ((statement.isDelete() && statement.asDelete().where().isPresent())
				|| (statement.isUpdate() && statement.asUpdate().where().isPresent())) {
			return Optional.of("COLLATE NOCASE");

		}
		// Selects, inserts, and deletes or updates without a where clause get no collation.
		return Optional.empty();
	}

}

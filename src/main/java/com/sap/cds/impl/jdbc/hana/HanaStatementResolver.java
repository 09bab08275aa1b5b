package com.sap.cds.impl.jdbc.hana;

import com.sap.cds.DataStoreConfiguration;
import com.sap.cds.impl.qat.StatementResolver;
import com.sap.cds.impl.sql.SQLHelper;
import com.sap.cds.ql.cqn.CqnLock;
import com.sap.cds.ql.cqn.CqnStatement;

import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

public class HanaStatementResolver implements StatementResolver {

	private final DataStoreConfiguration dataStoreConfiguration;

	public HanaStatementResolver(DataStoreConfiguration dataStoreConfiguration) {
		this.dataStoreConfiguration = dataStoreConfiguration;
	}

	@Override
	public Stream<String> timeout(Optional<CqnLock> lock) {
		Stream.Builder<String> stream = Stream.builder();
		// A lock timeout t adds the tokens "WAIT" and t; with no lock or no timeout, nothing is
		// added.
		lock.flatMap(CqnLock::timeout).ifPresent(t -> stream.add("WAIT").add(t.toString()));
		return stream.build();
	}

	/**
	 * Generates a collate clause for HANA.
	 *
	 * @return an {@code Optional} containing the collate clause for {@code locale} for HANA select, update or delete statements (if locale is
	 *         present); otherwise an empty {@code Optional}
	 */
	@Override
	public Optional<String> collateClause(CqnStatement statement, Locale locale) {
		// The property cds.sql.hana.ignore-locale turns off the collate clause entirely; it
		// defaults to false.
		boolean ignoreLocaleOnHana = dataStoreConfiguration.getProperty("cds.sql.hana.ignore-locale", false);
		if (null != locale && !ignoreLocaleOnHana && statementNeedsCollateClause(statement)) {
			// Only the language part of the locale is used, so en_US and en_GB give the same
			// clause.
			return Optional.of("with parameters('LOCALE' = " + SQLHelper.literal(locale.getLanguage()) + ")");
		}
		return Optional.empty();
	}

	private boolean statementNeedsCollateClause(CqnStatement statement) {
		// Selects always get the clause; updates and deletes get it only when they have a where
		// clause.
		return (statement.isDelete() && statement.asDelete().where().isPresent())
				|| (statement.isUpdate() && statement.asUpdate().where().isPresent()) || statement.isSelect();
	}

}

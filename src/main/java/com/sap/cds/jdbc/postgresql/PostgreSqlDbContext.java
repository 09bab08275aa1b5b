/*
 * Adapts the generic context to PostgreSQL with its own statement resolver, exception analyzer,
 * predicate mapper, session initializer, SQL mapping and binder. Because the generic
 * getScalarValueResolver calls getPredicateMapper, the PostgreSQL predicate mapper also feeds the
 * scalar value resolver.
 */
package com.sap.cds.jdbc.postgresql;

import java.util.TimeZone;
import java.util.function.Function;

import com.sap.cds.CdsDataStoreConnector;
import com.sap.cds.DataStoreConfiguration;
import com.sap.cds.jdbc.generic.GenericDbContext;
import com.sap.cds.jdbc.spi.ExceptionAnalyzer;
import com.sap.cds.jdbc.spi.PredicateMapper;
import com.sap.cds.jdbc.spi.SessionVariableSetter;
import com.sap.cds.jdbc.spi.SqlMapping;
import com.sap.cds.jdbc.spi.StatementResolver;
import com.sap.cds.jdbc.spi.ValueBinder;
import com.sap.cds.reflect.CdsStructuredType;

public final class PostgreSqlDbContext extends GenericDbContext {

	public PostgreSqlDbContext(DataStoreConfiguration dataStoreConfiguration) {
		super(dataStoreConfiguration);
	}

	@Override
	public StatementResolver getStatementResolver() {
		return new PostgreSqlStatementResolver();
	}

	@Override
	public ExceptionAnalyzer getExceptionAnalyzer() {
		return new PostgreSqlExceptionAnalyzer();
	}

	@Override
	public CdsDataStoreConnector.Capabilities getCapabilities() {
		return new CdsDataStoreConnector.Capabilities() {
			@Override
			public int timestampPrecision() {
				// Six fractional digits, that is microseconds; getBinder is overridden below, so
				// PostgreSqlBinder gets only the time zone rather than this value.
				return 6;
			}
		};
	}

	@Override
	public PredicateMapper getPredicateMapper() {
		return new PostgreSqlPredicateMapper();
	}

	@Override
	public SessionVariableSetter getSessionVariableSetter() {
		// The connection initializer serves as the session variable setter.
		return new PostgreSqlConnectionInitializer();
	}

	@Override
	public SqlMapping getSqlMapping(CdsStructuredType rowType) {
		return new PostgresSqlMapping(rowType, Function.identity());
	}

	@Override
	public ValueBinder getBinder(TimeZone timeZone) {
		return new PostgreSqlBinder(timeZone);
	}

}

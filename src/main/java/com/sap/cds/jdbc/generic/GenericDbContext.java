/*
 * Supplies the database-specific parts the library needs for a database with standard SQL: naming,
 * SQL writing, value binding, error analysis, search, sorting and table functions. The H2, HANA
 * and PostgreSQL contexts extend it and override what differs. Most getters build a new object on
 * each call. Several are wired together: the scalar value resolver gets the predicate mapper, the
 * binder gets the capabilities' timestamp precision, the sort strategy gets the function mapper
 * and the table name resolver gets getSqlMapping. Overriding one of these therefore also changes
 * what the others receive.
 */
package com.sap.cds.jdbc.generic;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;

import com.sap.cds.Cds4jServiceLoader;
import com.sap.cds.CdsDataStoreConnector;
import com.sap.cds.CqnTableFunction;
import com.sap.cds.DataStoreConfiguration;
import com.sap.cds.impl.sql.SqlMappingImpl;
import com.sap.cds.jdbc.generic.hierarchies.GenericSortByArrayColumnStrategy;
import com.sap.cds.jdbc.spi.DbContext;
import com.sap.cds.jdbc.spi.ExceptionAnalyzer;
import com.sap.cds.jdbc.spi.FunctionMapper;
import com.sap.cds.jdbc.spi.PredicateMapper;
import com.sap.cds.jdbc.spi.ScalarValueResolver;
import com.sap.cds.jdbc.spi.SearchResolver;
import com.sap.cds.jdbc.spi.SessionVariableSetter;
import com.sap.cds.jdbc.spi.SortStrategy;
import com.sap.cds.jdbc.spi.SqlMapping;
import com.sap.cds.jdbc.spi.StatementResolver;
import com.sap.cds.jdbc.spi.TableFunctionDispatcher;
import com.sap.cds.jdbc.spi.TableFunctionMapper;
import com.sap.cds.jdbc.spi.TableNameResolver;
import com.sap.cds.jdbc.spi.ValueBinder;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;

/**
 * The context of a database that speaks standard SQL; the contexts of the databases override what
 * differs.
 */
public class GenericDbContext implements DbContext {

	/**
	 * Kept for subclasses and passed to the search resolver; HANA also hands it to its statement
	 * resolver.
	 */
	protected final DataStoreConfiguration dataStoreConfiguration;

	public GenericDbContext(DataStoreConfiguration dataStoreConfiguration) {
		this.dataStoreConfiguration = dataStoreConfiguration;
	}

	@Override
	public SqlMapping getSqlMapping(CdsStructuredType rowType) {
		// H2 and PostgreSQL replace this mapping with their own classes.
		return new SqlMappingImpl(rowType, Function.identity());
	}

	@Override
	public StatementResolver getStatementResolver() {
		return new GenericStatementResolver();
	}

	@Override
	public FunctionMapper getFunctionMapper() {
		return new GenericFunctionMapper();
	}

	@Override
	public ExceptionAnalyzer getExceptionAnalyzer() {
		return new GenericExceptionAnalyzer();
	}

	@Override
	public CdsDataStoreConnector.Capabilities getCapabilities() {
		// The empty anonymous subclass keeps every capability at its interface default; PostgreSQL
		// overrides timestampPrecision.
		return new CdsDataStoreConnector.Capabilities() {
		};
	}

	@Override
	public PredicateMapper getPredicateMapper() {
		return new GenericPredicateMapper();
	}

	@Override
	public ScalarValueResolver getScalarValueResolver() {
		// This calls getPredicateMapper, so a subclass's predicate mapper, such as PostgreSQL's,
		// is used here too.
		return new GenericScalarValueResolver(getPredicateMapper());
	}

	@Override
	public SessionVariableSetter getSessionVariableSetter() {
		return new GenericSessionVariableSetter();
	}

	@Override
	public TableNameResolver createTableNameResolver(Locale locale) {
		// The method reference calls back into getSqlMapping, so subclass mappings apply; with a
		// null locale the resolver returns plain table names.
		return new LocaleVariableTableNameResolver(this::getSqlMapping, locale);
	}

	@Override
	public SearchResolver createSearchResolver(CdsModel model, Locale locale) {
		return new GenericSearchResolver(dataStoreConfiguration, model, locale);
	}

	@Override
	public ValueBinder getBinder(TimeZone timeZone) {
		// The precision comes from getCapabilities, so PostgreSQL's override would yield 6 here.
		return new GenericBinder(getCapabilities().timestampPrecision(), timeZone);
	}

	@Override
	public SortStrategy getSortStrategy() {
		return new GenericSortByArrayColumnStrategy(getFunctionMapper());
	}

	/**
	 * The table functions are rendered by the first {@link TableFunctionDispatcher} found through
	 * the service loader that handles them.
	 */
	@Override
	public TableFunctionMapper getTableFunctionMapper(Object context, List<?> params, CqnTableFunction tableFunction,
			Map<String, ?> ctes) {
		// The dispatchers are loaded again on every call and tried in load order. The first whose
		// handles returns true creates the mapper, and if none matches an
		// UnsupportedOperationException names the function.
		return Cds4jServiceLoader.loadAll(TableFunctionDispatcher.class).stream().filter(d -> d.handles(tableFunction))
				.findFirst()
				.orElseThrow(() -> new UnsupportedOperationException("Unsupported table function " + tableFunction.name()))
				.create(context, params, tableFunction, ctes);
	}

	@Override
	public DbContext subDialect(String name) {
		// Every name is rejected, since this context has no sub-dialects.
		throw new UnsupportedOperationException("The database has no dialect " + name);
	}

}

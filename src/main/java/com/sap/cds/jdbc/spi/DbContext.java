package com.sap.cds.jdbc.spi;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import com.sap.cds.CdsDataStoreConnector;
import com.sap.cds.CqnTableFunction;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;

/**
 * What the library needs to know about a database: how it names things, writes SQL, binds values
 * and reports errors.
 */
public interface DbContext {

	/**
	 * SQL names of tables, views and columns for the given row type.
	 */
	SqlMapping getSqlMapping(CdsStructuredType rowType);

	StatementResolver getStatementResolver();

	FunctionMapper getFunctionMapper();

	ExceptionAnalyzer getExceptionAnalyzer();

	CdsDataStoreConnector.Capabilities getCapabilities();

	PredicateMapper getPredicateMapper();

	ScalarValueResolver getScalarValueResolver();

	SessionVariableSetter getSessionVariableSetter();

	/**
	 * Takes a locale, as an entity may be read from a localized view.
	 */
	TableNameResolver createTableNameResolver(Locale locale);

	/**
	 * @return the resolver that turns the search of a query into predicates the database runs
	 */
	SearchResolver createSearchResolver(CdsModel model, Locale locale);

	/**
	 * Temporal values are bound and read in the given time zone.
	 */
	ValueBinder getBinder(TimeZone timeZone);

	/**
	 * Ordering used for the rows of recursive hierarchy queries.
	 */
	SortStrategy getSortStrategy();

	/**
	 * @param context the context of the statement
	 * @param params the parameters of the statement, which the function adds its own to
	 * @param ctes the common table expressions of the statement
	 */
	TableFunctionMapper getTableFunctionMapper(Object context, List<?> params, CqnTableFunction tableFunction,
			Map<String, ?> ctes);

	/**
	 * @return the context of a part of the database with its own dialect, such as a document store
	 */
	DbContext subDialect(String name);

}

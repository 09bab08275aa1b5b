/*
 * Adapts the generic context to HANA with its own statement resolver, function mapper, exception
 * analyzer, session setup, search resolver and value binder. The major version given at creation
 * is kept and passed to the statement resolver together with the configuration. HANA hierarchy
 * table functions are mapped by HierarchyFunctionMapper, and other table functions fall back to
 * the generic service-loader dispatch.
 */
package com.sap.cds.jdbc.hana;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import com.sap.cds.CqnTableFunction;
import com.sap.cds.DataStoreConfiguration;
import com.sap.cds.impl.Context;
import com.sap.cds.impl.PreparedCqnStmt.Parameter;
import com.sap.cds.jdbc.generic.GenericDbContext;
import com.sap.cds.jdbc.hana.hierarchies.HierarchyFunctionMapper;
import com.sap.cds.jdbc.hana.search.HanaSearchResolver;
import com.sap.cds.jdbc.spi.ExceptionAnalyzer;
import com.sap.cds.jdbc.spi.FunctionMapper;
import com.sap.cds.jdbc.spi.SearchResolver;
import com.sap.cds.jdbc.spi.SessionVariableSetter;
import com.sap.cds.jdbc.spi.StatementResolver;
import com.sap.cds.jdbc.spi.TableFunctionMapper;
import com.sap.cds.jdbc.spi.ValueBinder;
import com.sap.cds.ql.hana.CqnHierarchy;
import com.sap.cds.reflect.CdsModel;

/**
 * HANA; from major version 4 on, HANA Cloud.
 */
public final class HanaDbContext extends GenericDbContext {

	/**
	 * Set by the factory; only the statement resolver reads it.
	 */
	private final int majorVersion;

	public HanaDbContext(DataStoreConfiguration dataStoreConfiguration, int majorVersion) {
		super(dataStoreConfiguration);
		this.majorVersion = majorVersion;
	}

	@Override
	public StatementResolver getStatementResolver() {
		return new HanaStatementResolver(dataStoreConfiguration, majorVersion, false);
	}

	@Override
	public FunctionMapper getFunctionMapper() {
		return new HanaFunctionMapper();
	}

	@Override
	public ExceptionAnalyzer getExceptionAnalyzer() {
		return new HanaExceptionAnalyzer();
	}

	@Override
	public SessionVariableSetter getSessionVariableSetter() {
		return new HanaSessionVariableSetter();
	}

	@Override
	public SearchResolver createSearchResolver(CdsModel model, Locale locale) {
		return new HanaSearchResolver(dataStoreConfiguration, model, locale);
	}

	@Override
	public ValueBinder getBinder(TimeZone timeZone) {
		// This does not consult getCapabilities, because HanaBinder fixes the timestamp precision
		// at 7.
		return new HanaBinder(timeZone);
	}

	/**
	 * HANA's own hierarchy functions are rendered by HANA; other table functions as on the other
	 * databases.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public TableFunctionMapper getTableFunctionMapper(Object context, List<?> params, CqnTableFunction tableFunction,
			Map<String, ?> ctes) {
		if (tableFunction instanceof CqnHierarchy hierarchy) {
			// The casts require the caller to pass a Context and a list of Parameter; the list
			// cast is unchecked, which the annotation silences, and ctes are not passed on.
			return HierarchyFunctionMapper.create((Context) context, (List<Parameter>) params, hierarchy);
		}
		// Every other function, including an unknown one that then throws, goes through the
		// generic dispatcher.
		return super.getTableFunctionMapper(context, params, tableFunction, ctes);
	}

}

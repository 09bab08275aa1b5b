package com.sap.cds.jdbc.sqlite;

import com.sap.cds.CdsDataStoreConnector;
import com.sap.cds.DataStoreConfiguration;
import com.sap.cds.jdbc.generic.GenericDbContext;
import com.sap.cds.jdbc.generic.LocaleNameTableNameResolver;
import com.sap.cds.jdbc.generic.LocaleVariableTableNameResolver;
import com.sap.cds.jdbc.spi.ExceptionAnalyzer;
import com.sap.cds.jdbc.spi.FunctionMapper;
import com.sap.cds.jdbc.spi.PredicateMapper;
import com.sap.cds.jdbc.spi.SessionVariableSetter;
import com.sap.cds.jdbc.spi.StatementResolver;
import com.sap.cds.jdbc.spi.TableNameResolver;
import com.sap.cds.jdbc.spi.ValueBinder;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Every getter returns a new instance on each call.
 */
public final class SqliteDbContext extends GenericDbContext {

    public SqliteDbContext(DataStoreConfiguration dataStoreConfiguration) {
        super(dataStoreConfiguration);
    }

    @Override
    public FunctionMapper getFunctionMapper() {
        return new SqliteFunctionMapper();
    }

    @Override
    public StatementResolver getStatementResolver() {
        return new SqliteStatementResolver();
    }

    @Override
    public ExceptionAnalyzer getExceptionAnalyzer() {
        return new SqliteExceptionAnalyzer();
    }

    @Override
    public CdsDataStoreConnector.Capabilities getCapabilities() {
        return new CdsDataStoreConnector.Capabilities() {

            // Reports no lock support; this matches SqliteStatementResolver.lockClause, which
            // emits nothing.
            public boolean supportsLock() {
                return false; // no Lock support
            }
        };
    }
    
    @Override
    public PredicateMapper getPredicateMapper() {
    	// SQLite needs no predicate rewriting, so predicates pass through unchanged.
    	return p -> p;
    }
    
    @Override
    public SessionVariableSetter getSessionVariableSetter() {
    	return new SqliteSessionVariableSetter();
    }
    
    @Override
    public TableNameResolver createTableNameResolver(Locale locale) {
		// With supported_locales set to "*", the locale is resolved through a variable; any other
		// value, including a missing one, uses locale-specific table names.
		Object supportedLocales = dataStoreConfiguration.getProperty("supported_locales");
		if ("*".equals(supportedLocales)) {
			return new LocaleVariableTableNameResolver(this::getSqlMapping, locale);
		}
		else {
			return new LocaleNameTableNameResolver(this::getSqlMapping, dataStoreConfiguration, locale);
		}
	}
    
	@Override
	public ValueBinder getBinder(TimeZone timeZone) {
	    return new SqliteBinder(timeZone);
	}
}

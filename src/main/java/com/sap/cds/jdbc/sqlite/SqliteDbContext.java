/*
 * Supplies the SQLite-specific strategies of the generic database context: function and SQL
 * mapping, statement resolution, exception analysis, binding, sorting and table-name resolution.
 * Its capabilities report no lock support, and predicates pass through unchanged. Session
 * variables live in a static weak map with one entry per SQLite connection. The first set on a
 * connection registers the SQLite functions and a session_context function over that connection's
 * map, and later sets only merge new values into it.
 */
package com.sap.cds.jdbc.sqlite;

import com.sap.cds.CdsDataStoreConnector;
import com.sap.cds.DataStoreConfiguration;
import com.sap.cds.jdbc.generic.GenericDbContext;
import com.sap.cds.jdbc.generic.LocaleNameTableNameResolver;
import com.sap.cds.jdbc.generic.LocaleVariableTableNameResolver;
import com.sap.cds.jdbc.spi.ExceptionAnalyzer;
import com.sap.cds.jdbc.spi.FunctionMapper;
import com.sap.cds.jdbc.spi.PredicateMapper;
import com.sap.cds.jdbc.spi.ScalarValueResolver;
import com.sap.cds.jdbc.spi.SessionVariableSetter;
import com.sap.cds.jdbc.spi.SortStrategy;
import com.sap.cds.jdbc.spi.SqlMapping;
import com.sap.cds.jdbc.spi.StatementResolver;
import com.sap.cds.jdbc.spi.TableNameResolver;
import com.sap.cds.jdbc.spi.ValueBinder;
import com.sap.cds.jdbc.sqlite.functions.SessionContextFunction;
import com.sap.cds.jdbc.sqlite.functions.SqliteFunctions;
import com.sap.cds.jdbc.sqlite.hierarchies.SqliteDepthFirstSortStrategy;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.function.Function;

import org.sqlite.SQLiteConnection;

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

            public boolean supportsLock() {
                return false; // no Lock support
            }
        };
    }
    
    @Override
    public PredicateMapper getPredicateMapper() {
    	// Predicates are returned as given, with no rewriting for this database.
    	return p -> p;
    }
    
    /**
     * The session variables of each connection, which its session_context function reads on each
     * call; the functions are registered when a connection gets its first variables.
     */
    private static final Map<SQLiteConnection, Map<String, Object>> SESSION_VARIABLES = Collections
            .synchronizedMap(new WeakHashMap<>());

    @Override
    public SessionVariableSetter getSessionVariableSetter() {
        return (conn, variables) -> {
            // JDBC unwrap throws SQLException when the connection does not wrap an
            // SQLiteConnection, so no variables are stored for it.
            SQLiteConnection sqliteConn = conn.unwrap(SQLiteConnection.class);
            Map<String, Object> values = SESSION_VARIABLES.get(sqliteConn);
            // The functions are registered on the first call for a connection only. The map given
            // to SessionContextFunction is the same one filled below, so values merged later are
            // seen without registering again.
            if (values == null) {
                values = Collections.synchronizedMap(new HashMap<>());
                SqliteFunctions.register(sqliteConn);
                new SessionContextFunction(values).register(sqliteConn);
                SESSION_VARIABLES.put(sqliteConn, values);
            }
            // putAll adds or overwrites keys but never removes any, so a variable set earlier
            // stays until a later call overwrites it.
            values.putAll(variables);
        };
    }

    @Override
    public SqlMapping getSqlMapping(CdsStructuredType rowType) {
        return new SqliteSqlMapping(rowType, Function.identity());
    }

    @Override
    public ScalarValueResolver getScalarValueResolver() {
        return new SqliteScalarValueResolver();
    }

    @Override
    public SortStrategy getSortStrategy() {
        return new SqliteDepthFirstSortStrategy();
    }
    
    @Override
    public TableNameResolver createTableNameResolver(Locale locale) {
		// The exact string * selects a resolver driven by the locale value. Any other value, or no
		// property at all, selects the resolver that also gets the configuration to work from
		// locale names.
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

/*
 * Sets per-session variables on a PostgreSQL connection. It first registers the pgvector type,
 * then turns each context entry into a SET SESSION cap.<name> statement. All statements are joined
 * with "; " and run in a single executeUpdate, which is timed and logged through CqnLogger.
 */
package com.sap.cds.jdbc.postgresql;

import com.sap.cds.impl.CqnLogger;
import com.sap.cds.impl.sql.SQLHelper;
import com.sap.cds.jdbc.spi.SessionVariableSetter;
import com.sap.cds.util.CdsTypeUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostgreSqlConnectionInitializer implements SessionVariableSetter {
    private static final Logger logger = LoggerFactory.getLogger(SessionVariableSetter.class);
    private static final CqnLogger timed = new CqnLogger(logger, false);
    
    public void set(Connection conn, Map<String, Object> contextVariables) throws SQLException {
        PostgreSqlBinder.registerPgVectorType(conn);

        // For example, {LOCALE=en, TENANT=null} gives "SET SESSION cap.locale = " plus the literal
        // of en, then "; SET SESSION cap.tenant TO DEFAULT", in the map's iteration order.
        String sql = contextVariables.entrySet().stream()
                .map(e -> sql(e.getKey(), e.getValue()))
                .collect(Collectors.joining("; "));
        try (Statement stmt = (conn.createStatement())) {
            timed.sql(() -> stmt.executeUpdate(sql), sql, Function.identity());
        }
    }
    
    private static String sql(String key, Object value) {
        StringBuilder builder = new StringBuilder("SET SESSION ");
        // Known keys map to lower-case names with dashes replaced by underscores. Any other key is
        // used unchanged.
        String name = switch (key) {
            case "NOW" -> "now";
            case "VALID-FROM" -> "valid_from";
            case "VALID-TO" -> "valid_to";
            case "APPLICATIONUSER" -> "applicationuser";
            case "LOCALE" -> "locale";
            case "TENANT" -> "tenant";
            default -> key;
        };
        builder.append("cap.").append(name);
        if (value == null) {
            // A null value resets the variable to its default instead of assigning it.
            builder.append(" TO DEFAULT");
        } else {
            String val = switch (key) {
                // Values under these timestamp keys must be Instant, otherwise the cast in
                // sqlTimestamp throws ClassCastException.
                case "NOW", "VALID-FROM", "VALID-TO" -> sqlTimestamp(value);
                default -> value.toString();
            };
            builder.append(" = ").append(SQLHelper.literal(val));
        }
        return builder.toString();
    }
    
    private static String sqlTimestamp(Object value) {
        return CdsTypeUtils.timestamp((Instant) value, 6).toString();
    }
}

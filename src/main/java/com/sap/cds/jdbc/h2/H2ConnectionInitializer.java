/*
 * Prepares an H2 connection by running one batch of SET statements that first fixes the session
 * time zone to UTC and then defines one H2 user variable per context variable. Known keys such as
 * NOW, TENANT or LOCALE are mapped to lower-case variable names; other keys are used verbatim. The
 * combined SQL goes through CqnLogger, which runs it with executeUpdate and logs it.
 */
package com.sap.cds.jdbc.h2;

import com.sap.cds.impl.CqnLogger;
import com.sap.cds.impl.sql.SQLHelper;
import com.sap.cds.jdbc.spi.SessionVariableSetter;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2ConnectionInitializer implements SessionVariableSetter {

  private static final Logger logger = LoggerFactory.getLogger(H2ConnectionInitializer.class);

  private static final CqnLogger timed = new CqnLogger(logger, false);

  @Override
  public void set(Connection conn, Map<String, Object> contextVariables) throws SQLException {
    // Ends with a semicolon, so the first variable statement follows it directly and later ones
    // are joined with "; "; an empty map runs only the time zone statement.
    String defaultTimeZone = "SET TIME ZONE 'UTC';";
    String sql =
        defaultTimeZone
            + contextVariables.entrySet().stream()
                .map(e -> sql(e.getKey(), e.getValue()))
                .collect(Collectors.joining("; "));
    try (Statement stmt = conn.createStatement()) {
      // The statement is opened per call and closed by try-with-resources once the batch has run.
      timed.sql(() -> stmt.executeUpdate(sql), sql, Function.identity());
    }
  }

  private static String sql(String key, Object value) {
    StringBuilder builder = new StringBuilder("SET @");
    String name;
    switch (key) {
      case "NOW" -> name = "now";
      case "VALID-FROM" -> name = "valid_from";
      case "VALID-TO" -> name = "valid_to";
      case "APPLICATIONUSER" -> name = "applicationuser";
      case "LOCALE" -> name = "locale";
      case "TENANT" -> name = "tenant";
      default -> name = key;
    }
    builder.append(name);
    if (value == null) {
      builder.append(" = NULL");
    } else {
      builder.append(" = ");
      switch (key) {
        // The three temporal keys prefix their literal with TIMESTAMP WITH TIME ZONE so H2 reads
        // the value's string form as a typed timestamp.
        case "NOW", "VALID-FROM", "VALID-TO" -> {
          builder.append("TIMESTAMP WITH TIME ZONE");
          builder.append(SQLHelper.literal(value.toString()));
        }
        default -> builder.append(SQLHelper.literal(value.toString()));
      }
    }
    return builder.toString();
  }
}

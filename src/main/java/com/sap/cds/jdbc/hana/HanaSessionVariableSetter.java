/*
 * Pushes context variables to an SAP HANA connection as client info properties, one setClientInfo
 * call per map entry.
 */
package com.sap.cds.jdbc.hana;

import com.sap.cds.jdbc.spi.SessionVariableSetter;
import com.sap.cds.util.CdsTypeUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Map;

public class HanaSessionVariableSetter implements SessionVariableSetter {

  @Override
  public void set(Connection conn, Map<String, Object> contextVariables) throws SQLException {
    for (Map.Entry<String, Object> setting : contextVariables.entrySet()) {
      set(conn, setting.getKey(), setting.getValue());
    }
  }

  private void set(Connection conn, String key, Object value) throws SQLException {
    String val =
        switch (key) {
          // The temporal keys must hold an Instant, otherwise the cast throws ClassCastException;
          // they are formatted as SQL timestamps with 7 fractional digits.
          case "NOW", "VALID-FROM", "VALID-TO" -> CdsTypeUtils.sqlTimestamp((Instant) value, 7);
          default -> value != null ? value.toString() : null;
        };
    if ("TENANT".equals(key)) {
      // TENANT is sent under the client info name APPLICATIONTENANT; all other keys keep their
      // name.
      key = "APPLICATIONTENANT";
    }
    // A null value is passed through as a null client info value.
    conn.setClientInfo(key, val);
  }
}

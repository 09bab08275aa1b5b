/*
 * Session variable setter that does nothing. Context variables are never sent to the connection.
 */
package com.sap.cds.jdbc.generic;

import com.sap.cds.jdbc.spi.SessionVariableSetter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class GenericSessionVariableSetter implements SessionVariableSetter {

    public void set(Connection conn, Map<String, Object> contextVariables) throws SQLException {
        // not supported
    }
}

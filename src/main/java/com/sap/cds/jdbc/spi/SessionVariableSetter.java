package com.sap.cds.jdbc.spi;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * Pushes the variables of a session, such as the locale and the user, to a database session.
 */
public interface SessionVariableSetter {

	/**
	 * Runs on the given connection; a failing statement surfaces as SQLException.
	 */
	void set(Connection connection, Map<String, Object> variables) throws SQLException;

}

/*
 * Only error code 50200 counts as a timeout; every other H2 error returns false.
 */
package com.sap.cds.impl.jdbc.h2;

import com.sap.cds.impl.jdbc.ExceptionAnalyzer;

import java.sql.SQLException;

public class H2ExceptionAnalyzer implements ExceptionAnalyzer {
	@Override
	public boolean isTimeout(SQLException ex) {
		return ex.getErrorCode() == 50200;
	}
}

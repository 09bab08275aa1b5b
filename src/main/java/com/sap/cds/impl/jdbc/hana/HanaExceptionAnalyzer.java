/*
 * Maps HANA driver error codes to outcome categories: one code for a unique violation, one for a
 * not-null violation, and two codes, a failed lock acquisition and a rollback after a lock
 * timeout, that both count as a timeout. Any other code returns false from these methods.
 */
package com.sap.cds.impl.jdbc.hana;

import com.sap.cds.impl.jdbc.ExceptionAnalyzer;

import java.sql.SQLException;

public class HanaExceptionAnalyzer implements ExceptionAnalyzer {

	private static final int ERR_TX_ROLLBACK_LOCK_TIMEOUT = 131;
	private static final int ERR_TX_LOCK_ACQUISITION_FAIL = 146;
	private static final int ERR_SQL_NOT_NULL = 287;
	private static final int ERR_SQL_UNIQUE_VIOLATED = 301;

	@Override
	public boolean isUniqueConstraint(SQLException ex) {
		return ex.getErrorCode() == ERR_SQL_UNIQUE_VIOLATED;
	}

	@Override
	public boolean isNotNullConstraint(SQLException ex) {
		return ex.getErrorCode() == ERR_SQL_NOT_NULL;
	}

	@Override
	public boolean isTimeout(SQLException ex) {
		final int errorCode = ex.getErrorCode();

		return errorCode == ERR_TX_LOCK_ACQUISITION_FAIL || errorCode == ERR_TX_ROLLBACK_LOCK_TIMEOUT;
	}
}

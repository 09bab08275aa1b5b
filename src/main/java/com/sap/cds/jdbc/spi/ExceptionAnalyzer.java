/*
 * Sorts SQL errors into unique-key, not-null and lock-timeout cases, and getRootCause walks a
 * cause chain to its deepest throwable.
 */
package com.sap.cds.jdbc.spi;

import java.sql.SQLException;

/**
 * Tells what a database error means.
 */
public interface ExceptionAnalyzer {

	boolean isUniqueConstraint(SQLException ex);

	boolean isNotNullConstraint(SQLException ex);

	boolean isLockTimeout(SQLException ex);

	static Throwable getRootCause(Throwable t) {
		Throwable cause = t;
		// Stopping on a self-referencing cause keeps a throwable that names itself as its cause
		// from looping forever.
		while (cause.getCause() != null && cause.getCause() != cause) {
			cause = cause.getCause();
		}
		return cause;
	}

}

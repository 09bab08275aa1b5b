package com.sap.cds.jdbc.sqlite;

import java.sql.SQLException;

import org.sqlite.SQLiteErrorCode;
import org.sqlite.SQLiteException;

import com.sap.cds.jdbc.generic.GenericExceptionAnalyzer;

/**
 * Tells SQLite errors by their result codes, as the SQLite driver sets no SQL state for them.
 */
public class SqliteExceptionAnalyzer extends GenericExceptionAnalyzer {

	@Override
	public boolean isUniqueConstraint(SQLException ex) {
		// A primary key clash counts as a unique violation, as both reject a duplicate key.
		return is(ex, SQLiteErrorCode.SQLITE_CONSTRAINT_PRIMARYKEY) || is(ex, SQLiteErrorCode.SQLITE_CONSTRAINT_UNIQUE);
	}

	@Override
	public boolean isNotNullConstraint(SQLException ex) {
		return is(ex, SQLiteErrorCode.SQLITE_CONSTRAINT_NOTNULL);
	}

	@Override
	public boolean isLockTimeout(SQLException ex) {
		// SQLITE_BUSY means another connection holds a lock; the generic check still applies.
		return is(ex, SQLiteErrorCode.SQLITE_BUSY) || super.isLockTimeout(ex);
	}

	/**
	 * Looks through the causes and next exceptions, as a failed batch wraps the error of its
	 * statement.
	 */
	private static boolean is(Throwable ex, SQLiteErrorCode code) {
		// Walks the cause chain and stops at a throwable that is its own cause.
		for (Throwable t = ex; t != null; t = t.getCause() != t ? t.getCause() : null) {
			if (t instanceof SQLiteException e && e.getResultCode() == code) {
				return true;
			}
			// Next exceptions are searched recursively, skipping one that is also the cause, since
			// the loop reaches that one anyway.
			if (t instanceof SQLException s && s.getNextException() != null && s.getNextException() != t.getCause()
					&& is(s.getNextException(), code)) {
				return true;
			}
		}
		return false;
	}

}

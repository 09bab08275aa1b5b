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
		return is(ex, SQLiteErrorCode.SQLITE_CONSTRAINT_PRIMARYKEY) || is(ex, SQLiteErrorCode.SQLITE_CONSTRAINT_UNIQUE);
	}

	@Override
	public boolean isNotNullConstraint(SQLException ex) {
		return is(ex, SQLiteErrorCode.SQLITE_CONSTRAINT_NOTNULL);
	}

	@Override
	public boolean isLockTimeout(SQLException ex) {
		return is(ex, SQLiteErrorCode.SQLITE_BUSY) || super.isLockTimeout(ex);
	}

	private static boolean is(SQLException ex, SQLiteErrorCode code) {
		return ex instanceof SQLiteException e && e.getResultCode() == code;
	}

}

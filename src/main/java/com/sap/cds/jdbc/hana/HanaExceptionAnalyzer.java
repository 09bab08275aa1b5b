/*
 * Classifies SAP HANA SQLExceptions by vendor error code into unique constraint, not-null
 * constraint and lock timeout cases, overriding the generic analyzer.
 */
package com.sap.cds.jdbc.hana;

import com.sap.cds.jdbc.generic.GenericExceptionAnalyzer;

import java.sql.SQLException;

public class HanaExceptionAnalyzer extends GenericExceptionAnalyzer {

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
  public boolean isLockTimeout(SQLException ex) {
    int errorCode = ex.getErrorCode();
    // Two distinct HANA codes count as a lock timeout: failing to acquire a lock and a rollback
    // caused by a lock timeout.
    return errorCode == ERR_TX_LOCK_ACQUISITION_FAIL || errorCode == ERR_TX_ROLLBACK_LOCK_TIMEOUT;
  }
}

/*
 * Treats an SQLException with H2 error code 50200 as a lock timeout; other checks come from the
 * generic analyzer.
 */
package com.sap.cds.jdbc.h2;

import com.sap.cds.jdbc.generic.GenericExceptionAnalyzer;

import java.sql.SQLException;

public class H2ExceptionAnalyzer extends GenericExceptionAnalyzer {

  @Override
  public boolean isLockTimeout(SQLException ex) {
    return ex.getErrorCode() == 50200; // Lock timeout
  }
}

/*
 * Classifies SQL exceptions by their standard SQLState codes for not-null and unique violations.
 * Any `SQLTimeoutException` counts as a lock timeout.
 */
package com.sap.cds.jdbc.generic;

import com.sap.cds.jdbc.spi.ExceptionAnalyzer;

import java.sql.SQLException;
import java.sql.SQLTimeoutException;

public class GenericExceptionAnalyzer implements ExceptionAnalyzer {

    public static final String NOT_NULL_CONSTRAINT_ERROR_CODE = "23502";
    public static final String UNIQUE_CONSTRAINT_ERROR_CODE = "23505";

    @Override
    public boolean isUniqueConstraint(SQLException ex) {
        // Compares the driver's SQLState exactly. A null state yields false.
        return UNIQUE_CONSTRAINT_ERROR_CODE.equals(ex.getSQLState());
    }

    @Override
    public boolean isNotNullConstraint(SQLException ex) {
        return NOT_NULL_CONSTRAINT_ERROR_CODE.equals(ex.getSQLState());
    }

    @Override
    public boolean isLockTimeout(SQLException ex) {
        // Based only on the exception class, so any SQL timeout counts, whatever its cause.
        return ex instanceof SQLTimeoutException;
    }
}

/*
 * Treats a SQLException as a lock timeout only when its SQLState is 55P03, PostgreSQL's
 * lock_not_available code, which NOWAIT raises.
 */
package com.sap.cds.jdbc.postgresql;

import com.sap.cds.jdbc.generic.GenericExceptionAnalyzer;

import java.sql.SQLException;

public class PostgreSqlExceptionAnalyzer extends GenericExceptionAnalyzer {

    private static final String LOCK_NOT_AVAILABLE = "55P03";

    @Override
    public boolean isLockTimeout(SQLException ex) {
        return LOCK_NOT_AVAILABLE.equals(ex.getSQLState());
    }

}

/*
 * Defines the custom SQL functions on a JDBC connection. The Connection overload unwraps the
 * SQLite connection and delegates to the SQLite overload, which registers each function in turn.
 */
package com.sap.cds.jdbc.sqlite.functions;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteConnection;

/**
 * Registers SQLite custom functions on a SQLite connection.
 */
public class SqliteFunctions {

    private static final Logger logger = LoggerFactory.getLogger(SqliteFunctions.class);

    private SqliteFunctions() {
        // no instantiation
    }

    public static void register(Connection connection) {
        try {
            // Connections from other drivers are skipped. Any failure is only logged at debug
            // level and not rethrown, so the caller keeps a usable connection that may lack the
            // functions.
            if (connection.isWrapperFor(SQLiteConnection.class)) {
                var sqliteConn = connection.unwrap(SQLiteConnection.class);
                register(sqliteConn);
            }
        } catch (Exception e) {
            logger.debug("Failed to register SQLite custom functions for connection " + connection.getClass(), e);
        }
    }

    /**
     * Registration stops at the first exception, so functions later in this sequence are then not
     * defined.
     */
    public static void register(SQLiteConnection sqliteConn) throws SQLException {
        LikeRegexpFunction.register(sqliteConn);
        SqliteCosineSimilarityFunction.register(sqliteConn);
        SqliteL2DistanceFunction.register(sqliteConn);
        SqliteL2NormalizeFunction.register(sqliteConn);
        SQLiteVectorEmbeddingFunction.register(sqliteConn);
    }
    
}

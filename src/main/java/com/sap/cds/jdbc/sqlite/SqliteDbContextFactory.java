/*
 * Chooses the SQLite context only when the JDBC product name is exactly "SQLite", compared
 * case-sensitively. The context is built from the configuration alone, and the major version is
 * ignored.
 */
package com.sap.cds.jdbc.sqlite;

import com.sap.cds.DataStoreConfiguration;
import com.sap.cds.jdbc.spi.DbContext;
import com.sap.cds.jdbc.spi.DbContextFactory;

public final class SqliteDbContextFactory implements DbContextFactory {
    @Override
    public boolean supports(String productName) {
        return "SQLite".equals(productName);
    }

    @Override
    public DbContext create(DataStoreConfiguration config, int majorVersion) {
        return new SqliteDbContext(config);
    }
}

/*
 * Creates the PostgreSQL database context only when the driver reports the product name exactly
 * "PostgreSQL". The major version is ignored.
 */
package com.sap.cds.jdbc.postgresql;

import com.sap.cds.DataStoreConfiguration;
import com.sap.cds.jdbc.spi.DbContext;
import com.sap.cds.jdbc.spi.DbContextFactory;

public final class PostgreSqlDbContextFactory implements DbContextFactory {

    @Override
    public boolean supports(String productName) {
        return "PostgreSQL".equals(productName);
    }

    @Override
    public DbContext create(DataStoreConfiguration config, int majorVersion) {
        return new PostgreSqlDbContext(config);
    }
}

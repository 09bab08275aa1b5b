/*
 * Chooses the database-specific DbContext by reading the product name and major version from a
 * connection's metadata, then asking the DbContextFactory instances found by the service loader in
 * turn. The first factory whose supports check accepts the product name creates the context. If
 * none accepts it, a CdsDataStoreException is raised.
 */
package com.sap.cds.impl;

import com.google.common.annotations.VisibleForTesting;
import com.sap.cds.Cds4jServiceLoader;
import com.sap.cds.CdsCommunicationException;
import com.sap.cds.CdsDataStoreException;
import com.sap.cds.DataStoreConfiguration;
import com.sap.cds.jdbc.spi.DbContext;
import com.sap.cds.jdbc.spi.DbContextFactory;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Collection;
import java.util.function.Supplier;

public class DbContextFactoryRegister {

  private DbContextFactoryRegister() {}

  public static DbContext context(DataStoreConfiguration dataStoreConfiguration,
      Supplier<Connection> ds) {
    // The connection is opened only to read metadata and is closed by try-with-resources before
    // the context is used; an SQLException from here becomes a CdsCommunicationException.
    try (Connection conn = ds.get()) {
      DatabaseMetaData metaData = conn.getMetaData();
      String productName = metaData.getDatabaseProductName();
      int majorVersion = metaData.getDatabaseMajorVersion();
      return context(dataStoreConfiguration, productName, majorVersion);
    } catch (SQLException e) {
      throw new CdsCommunicationException("Cannot obtain connection to DB", e);
    }
  }

  @VisibleForTesting
  static DbContext context(DataStoreConfiguration dataStoreConfiguration, String productName,
      int majorVersion) {
    // Factories are tried in the loaded collection's iteration order, so when several support the
    // same product name the earliest one wins.
    return SingletonHolder.instances.stream()//
        .filter(f -> f.supports(productName))//
        .map(f -> f.create(dataStoreConfiguration, majorVersion))//
        .findFirst()//
        .orElseThrow(() -> new CdsDataStoreException("Unsupported DB " + productName));
  }

  private static class SingletonHolder {

    private SingletonHolder() {}

    /**
     * Loaded once, when SingletonHolder is first touched by a context call, and shared by all
     * later calls.
     */
    private static final Collection<DbContextFactory> instances =
        Cds4jServiceLoader.loadAll(DbContextFactory.class);

  }

}

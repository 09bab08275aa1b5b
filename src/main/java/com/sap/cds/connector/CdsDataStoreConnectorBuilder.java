package com.sap.cds.connector;

import java.sql.Connection;
import java.util.function.Supplier;

import javax.sql.DataSource;

import com.sap.cds.CdsDataStoreConnector;
import com.sap.cds.DataStoreConfiguration;

/**
 * Configures a connector: the connections it uses and its settings.
 */
public interface CdsDataStoreConnectorBuilder {

	/**
	 * @param connectionSupplier gives the connection of the current transaction; the connector
	 *            closes each connection it gets, so the supplier decides what closing means
	 */
	CdsDataStoreConnectorBuilder connection(Supplier<Connection> connectionSupplier);

	/**
	 * Connections may come from a data source.
	 */
	CdsDataStoreConnectorBuilder dataSource(DataSource dataSource);

	/**
	 * The settings the connector reads, such as the batch size.
	 */
	CdsDataStoreConnectorBuilder config(DataStoreConfiguration config);

	/**
	 * @return the connector, for the database the connections lead to
	 * @throws com.sap.cds.CdsDataStoreException if the database is not supported
	 */
	CdsDataStoreConnector build();

}

/*
 * Declares what a connected client offers: preparing CQN statements, running queries with named
 * parameters into a ResultBuilder, and running updates over lists of data rows. It also covers
 * session and rollback control, capability reporting, deleting entities' data and a maximum batch
 * size.
 */
package com.sap.cds.impl;

import com.sap.cds.CdsDataStore;
import com.sap.cds.CdsDataStoreConnector;
import com.sap.cds.ResultBuilder;
import com.sap.cds.SessionContext;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.reflect.CdsEntity;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public interface ConnectedClient {

	PreparedCqnStatement prepare(CqnStatement statement);

	ResultBuilder executeQuery(PreparedCqnStatement stmt, Map<String, Object> params, CdsDataStore dataStore, boolean useSingleMapper);

	int[] executeUpdate(PreparedCqnStatement stmt, List<Map<String, Object>> data);

	void setSessionContext(SessionContext sessionContext);

	void setRollbackOnly();

	CdsDataStoreConnector.Capabilities capabilities();

	void deleteAll(Stream<CdsEntity> entities);

	int getMaxBatchSize();
}

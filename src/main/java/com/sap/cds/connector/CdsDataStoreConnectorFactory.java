package com.sap.cds.connector;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.transaction.TransactionManager;

/**
 * Creates connector builders; a host finds the implementation through the service loader.
 */
public interface CdsDataStoreConnectorFactory {

	/**
	 * The transaction manager is passed on so the connector can ask whether a transaction is
	 * active and mark it for rollback.
	 */
	CdsDataStoreConnectorBuilder create(CdsModel model, TransactionManager transactionManager);

}

package com.sap.cds.transaction;

/**
 * The transactions of the caller, which owns the connections the data store uses.
 */
public interface TransactionManager {

	boolean isActive();

	void setRollbackOnly();

}

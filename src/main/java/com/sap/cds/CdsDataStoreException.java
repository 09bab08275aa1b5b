/*
 * Unchecked base for the data store's failures, with or without an underlying cause.
 */
package com.sap.cds;

public class CdsDataStoreException extends CdsException {

	private static final long serialVersionUID = 1L;

	public CdsDataStoreException(String message) {
		super(message);
	}

	public CdsDataStoreException(String message, Throwable cause) {
		super(message, cause);
	}

}

/*
 * Data store exception that always carries a message and an underlying cause.
 */
package com.sap.cds;

public class CdsCommunicationException extends CdsDataStoreException {

	private static final long serialVersionUID = 1L;

	public CdsCommunicationException(String message, Throwable cause) {
		super(message, cause);
	}

}
